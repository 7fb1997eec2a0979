/*
 * Wraps a reader paragraph item whose layout is one TextView, so the root and the paragraph field
 * are the same object.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.example.classicnovelsreader.R;

public final class ItemReaderTextBinding implements ViewBinding {
    private final TextView rootView;

    public final TextView tvParagraph;

    private ItemReaderTextBinding(TextView rootView, TextView tvParagraph) {
        this.rootView = rootView;
        this.tvParagraph = tvParagraph;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemReaderTextBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemReaderTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching; attachToParent true with a null parent throws at addView.
        View root = inflater.inflate(R.layout.item_reader_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemReaderTextBinding bind(View rootView) {
        // No child lookup happens here, so this check alone keeps a null root from producing a
        // binding with null fields.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any type other than TextView throws ClassCastException here.
        TextView tvParagraph = (TextView) rootView;

        return new ItemReaderTextBinding((TextView) rootView, tvParagraph);
    }
}
