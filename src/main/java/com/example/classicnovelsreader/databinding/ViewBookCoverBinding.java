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

/**
 * Holds the views of view_book_cover. Its root must be a FrameLayout.
 */
public final class ViewBookCoverBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final View coverInnerFrame;
    public final ImageView ivCoverImage;
    public final TextView tvCoverBadge;
    /**
     * Must inflate as AppCompatTextView or a subclass. A plain TextView fails the cast in bind.
     */
    public final AppCompatTextView tvCoverText;

    private ViewBookCoverBinding(FrameLayout frameLayout, View view,
                                 ImageView imageView, TextView textView, AppCompatTextView appCompatTextView) {
        this.rootView = frameLayout;
        this.coverInnerFrame = view;
        this.ivCoverImage = imageView;
        this.tvCoverBadge = textView;
        this.tvCoverText = appCompatTextView;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ViewBookCoverBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ViewBookCoverBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // False keeps the inflated root as the return value. A null viewGroup with attachToParent
        // set throws at addView.
        View inflate = layoutInflater.inflate(R.layout.view_book_cover, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Only the first missing id, in the order checked, is reported.
     */
    public static ViewBookCoverBinding bind(View view) {
        int missingId;
        // Typed as plain View, so any view class is accepted here.
        View innerFrame = ViewBindings.findChildViewById(view, R.id.coverInnerFrame);
        if (innerFrame != null) {
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.ivCoverImage);
            if (imageView != null) {
                TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tvCoverBadge);
                if (textView != null) {
                    AppCompatTextView appCompatTextView = (AppCompatTextView) ViewBindings.findChildViewById(view, R.id.tvCoverText);
                    if (appCompatTextView != null) {
                        return new ViewBookCoverBinding((FrameLayout) view, innerFrame, imageView, textView, appCompatTextView);
                    }
                    missingId = R.id.tvCoverText;
                } else {
                    missingId = R.id.tvCoverBadge;
                }
            } else {
                missingId = R.id.ivCoverImage;
            }
        } else {
            missingId = R.id.coverInnerFrame;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }
}
