package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Holds the views of layout_reader_intro. Its root must be a FrameLayout.
 */
public final class LayoutReaderIntroBinding implements ViewBinding {
    private final FrameLayout rootView;
    /**
     * Typed as plain View, so any view class under this id is accepted.
     */
    public final View introProgressFill;
    public final FrameLayout introProgressTrack;
    public final ImageView ivIntroImage;
    public final TextView tvIntroBook;
    public final TextView tvIntroChapter;
    public final TextView tvIntroHint;
    public final TextView tvIntroMeta;

    private LayoutReaderIntroBinding(FrameLayout frameLayout, View view,
                                     FrameLayout frameLayout2, ImageView imageView, TextView textView,
                                     TextView textView2, TextView textView3, TextView textView4) {
        this.rootView = frameLayout;
        this.introProgressFill = view;
        this.introProgressTrack = frameLayout2;
        this.ivIntroImage = imageView;
        this.tvIntroBook = textView;
        this.tvIntroChapter = textView2;
        this.tvIntroHint = textView3;
        this.tvIntroMeta = textView4;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static LayoutReaderIntroBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static LayoutReaderIntroBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // False keeps LayoutInflater returning the inflated root rather than the parent. Attaching
        // with a null viewGroup throws NullPointerException at addView.
        View inflate = layoutInflater.inflate(R.layout.layout_reader_intro, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Ids are checked in a fixed order, and only the first null is reported. A child of the wrong
     * class throws ClassCastException instead.
     */
    public static LayoutReaderIntroBinding bind(View view) {
        int missingId;
        View progressFill = ViewBindings.findChildViewById(view, R.id.introProgressFill);
        if (progressFill != null) {
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, R.id.introProgressTrack);
            if (frameLayout != null) {
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.ivIntroImage);
                if (imageView != null) {
                    TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tvIntroBook);
                    if (textView != null) {
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.tvIntroChapter);
                        if (textView2 != null) {
                            TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.tvIntroHint);
                            if (textView3 != null) {
                                TextView textView4 = (TextView) ViewBindings.findChildViewById(view, R.id.tvIntroMeta);
                                if (textView4 != null) {
                                    // The root cast is unchecked and fails if the layout root is
                                    // not a FrameLayout.
                                    return new LayoutReaderIntroBinding((FrameLayout) view, progressFill, frameLayout, imageView, textView, textView2, textView3, textView4);
                                }
                                missingId = R.id.tvIntroMeta;
                            } else {
                                missingId = R.id.tvIntroHint;
                            }
                        } else {
                            missingId = R.id.tvIntroChapter;
                        }
                    } else {
                        missingId = R.id.tvIntroBook;
                    }
                } else {
                    missingId = R.id.ivIntroImage;
                }
            } else {
                missingId = R.id.introProgressTrack;
            }
        } else {
            missingId = R.id.introProgressFill;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }
}
