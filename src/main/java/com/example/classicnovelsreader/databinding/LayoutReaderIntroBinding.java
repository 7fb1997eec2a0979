/*
 * Binds the views of the layout_reader_intro layout to typed public fields. The inflate overloads
 * create the layout and hand its root to bind, or a caller passes an existing root to bind
 * directly. bind looks up seven child views in a fixed order and casts the root to FrameLayout
 * only after all of them are found. The first missing child stops the chain and throws a
 * NullPointerException that names its id.
 */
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

public final class LayoutReaderIntroBinding implements ViewBinding {
    /**
     * Private, and exposed only through getRoot as the ViewBinding interface requires.
     */
    private final FrameLayout rootView;
    /**
     * Typed as a plain View, so any view type with this id is accepted. The other fields require
     * their declared types.
     */
    public final View introProgressFill;
    public final FrameLayout introProgressTrack;
    public final ImageView ivIntroImage;
    public final TextView tvIntroBook;
    public final TextView tvIntroChapter;
    public final TextView tvIntroHint;
    public final TextView tvIntroMeta;

    /**
     * Private, so every instance passes through bind, and each field it receives has already been
     * checked for null.
     */
    private LayoutReaderIntroBinding(FrameLayout rootView, View introProgressFill,
                                     FrameLayout introProgressTrack, ImageView ivIntroImage, TextView tvIntroBook,
                                     TextView tvIntroChapter, TextView tvIntroHint, TextView tvIntroMeta) {
        this.rootView = rootView;
        this.introProgressFill = introProgressFill;
        this.introProgressTrack = introProgressTrack;
        this.ivIntroImage = ivIntroImage;
        this.tvIntroBook = tvIntroBook;
        this.tvIntroChapter = tvIntroChapter;
        this.tvIntroHint = tvIntroHint;
        this.tvIntroMeta = tvIntroMeta;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes no parent and does not attach, so the caller must add getRoot() to a container
     * itself.
     */
    public static LayoutReaderIntroBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutReaderIntroBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // False keeps LayoutInflater returning the inflated root rather than the parent. Attaching
        // with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.layout_reader_intro, parent, false);
        // Adding happens before bind. If a child is missing, bind throws while the inflated view
        // remains in parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutReaderIntroBinding bind(View rootView) {
        int missingId;
        // Lookups are nested in a fixed order. With both ivIntroImage and tvIntroMeta missing,
        // only ivIntroImage is reported.
        View introProgressFill = ViewBindings.findChildViewById(rootView, R.id.introProgressFill);
        if (introProgressFill != null) {
            FrameLayout introProgressTrack = ViewBindings.findChildViewById(rootView, R.id.introProgressTrack);
            if (introProgressTrack != null) {
                ImageView ivIntroImage = ViewBindings.findChildViewById(rootView, R.id.ivIntroImage);
                if (ivIntroImage != null) {
                    TextView tvIntroBook = ViewBindings.findChildViewById(rootView, R.id.tvIntroBook);
                    if (tvIntroBook != null) {
                        TextView tvIntroChapter = ViewBindings.findChildViewById(rootView, R.id.tvIntroChapter);
                        if (tvIntroChapter != null) {
                            TextView tvIntroHint = ViewBindings.findChildViewById(rootView, R.id.tvIntroHint);
                            if (tvIntroHint != null) {
                                TextView tvIntroMeta = ViewBindings.findChildViewById(rootView, R.id.tvIntroMeta);
                                if (tvIntroMeta != null) {
                                    // The root is cast only here, after all seven lookups pass. A
                                    // root that is not a FrameLayout but lacks a child therefore
                                    // throws NullPointerException, not ClassCastException.
                                    return new LayoutReaderIntroBinding((FrameLayout) rootView, introProgressFill, introProgressTrack, ivIntroImage, tvIntroBook, tvIntroChapter, tvIntroHint, tvIntroMeta);
                                }
                                // Each else branch records the id checked at its own depth, so
                                // missingId is always the first lookup that returned null.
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
        // getResourceName renders the id as its full package:type/entry name in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
