/*
 * Wraps a reader heading item whose whole layout is a single TextView, so the root and the heading
 * field refer to the same object.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.example.classicnovelsreader.R;

public final class ItemReaderHeadingBinding implements ViewBinding {
    private final TextView rootView;

    public final TextView tvHeading;

    private ItemReaderHeadingBinding(TextView rootView, TextView tvHeading) {
        this.rootView = rootView;
        this.tvHeading = tvHeading;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemReaderHeadingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemReaderHeadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached; a null parent with attachToParent true throws at addView.
        View root = inflater.inflate(R.layout.item_reader_heading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemReaderHeadingBinding bind(View rootView) {
        // Needed because no lookup runs here; a null root would otherwise pass the cast and yield
        // a binding with null fields.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a TextView fails here with ClassCastException.
        TextView tvHeading = (TextView) rootView;

        return new ItemReaderHeadingBinding((TextView) rootView, tvHeading);
    }
}
