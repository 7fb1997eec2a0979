/*
 * Binds the views of the view_book_cover layout to typed public fields. The inflate overloads
 * inflate the layout and pass its root to bind, which looks up four children in a fixed order and
 * casts the root to FrameLayout once all are found. A missing child ends the chain with a
 * NullPointerException naming the first missing id.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ViewBookCoverBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final View coverInnerFrame;
    public final ImageView ivCoverImage;
    public final TextView tvCoverBadge;
    /**
     * Declared as AppCompatTextView rather than TextView. A plain TextView with this id fails the
     * assignment cast in bind with ClassCastException.
     */
    public final AppCompatTextView tvCoverText;

    private ViewBookCoverBinding(FrameLayout rootView, View coverInnerFrame,
                                 ImageView ivCoverImage, TextView tvCoverBadge, AppCompatTextView tvCoverText) {
        this.rootView = rootView;
        this.coverInnerFrame = coverInnerFrame;
        this.ivCoverImage = ivCoverImage;
        this.tvCoverBadge = tvCoverBadge;
        this.tvCoverText = tvCoverText;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Neither adds the root to a parent nor gives it one, so the caller must attach getRoot()
     * itself.
     */
    public static ViewBookCoverBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ViewBookCoverBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // False keeps the inflated root as the return value. A null parent with attachToParent
        // set throws at addView.
        View root = inflater.inflate(R.layout.view_book_cover, parent, false);
        // Attached before bind runs, so if bind throws, the view stays in parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ViewBookCoverBinding bind(View rootView) {
        int missingId;
        // Each lookup runs only if the one before it succeeded. A root with no children reports
        // coverInnerFrame.
        View coverInnerFrame = ViewBindings.findChildViewById(rootView, R.id.coverInnerFrame);
        if (coverInnerFrame != null) {
            ImageView ivCoverImage = ViewBindings.findChildViewById(rootView, R.id.ivCoverImage);
            if (ivCoverImage != null) {
                TextView tvCoverBadge = ViewBindings.findChildViewById(rootView, R.id.tvCoverBadge);
                if (tvCoverBadge != null) {
                    AppCompatTextView tvCoverText = ViewBindings.findChildViewById(rootView, R.id.tvCoverText);
                    if (tvCoverText != null) {
                        // The FrameLayout cast happens only after all four lookups pass.
                        return new ViewBookCoverBinding((FrameLayout) rootView, coverInnerFrame, ivCoverImage, tvCoverBadge, tvCoverText);
                    }
                    missingId = R.id.tvCoverText;
                } else {
                    missingId = R.id.tvCoverBadge;
                }
            } else {
                missingId = R.id.ivCoverImage;
            }
        } else {
            // Each else branch stores the id checked at its depth, so the first lookup that
            // returned null is the one reported.
            missingId = R.id.coverInnerFrame;
        }
        // The id is turned into its package:type/entry resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
