/*
 * Gives a reader illustration item typed access to its image, caption, lock hint and person-name
 * text views, with the root LinearLayout doubling as the card container. inflate creates the tree
 * and defers to bind, which casts the root, looks up the four children in order and either returns
 * the binding or throws naming the first absent child.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ItemReaderImageBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Same object as rootView, because bind assigns it by casting the root.
     */
    public final LinearLayout cardImageContainer;

    public final ImageView ivIllustration;

    public final TextView tvCaption;

    public final TextView tvLockHint;

    public final TextView tvPersonNames;

    /**
     * Private, so instances exist only after bind has found all four children.
     */
    private ItemReaderImageBinding(LinearLayout rootView, LinearLayout cardImageContainer, ImageView ivIllustration,
            TextView tvCaption, TextView tvLockHint, TextView tvPersonNames) {
        this.rootView = rootView;
        this.cardImageContainer = cardImageContainer;
        this.ivIllustration = ivIllustration;
        this.tvCaption = tvCaption;
        this.tvLockHint = tvLockHint;
        this.tvPersonNames = tvPersonNames;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemReaderImageBinding inflate(LayoutInflater inflater) {
        // A null parent leaves the root unattached and without parent layout params.
        return inflate(inflater, null, false);
    }

    public static ItemReaderImageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The attach argument is always false so the inflated root reaches bind; a true
        // attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.item_reader_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemReaderImageBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            // This cast precedes every lookup, so a root that is not a LinearLayout throws
            // ClassCastException before any missing-view check.
            LinearLayout cardImageContainer = (LinearLayout) rootView;
            id = R.id.ivIllustration;
            ImageView ivIllustration = ViewBindings.findChildViewById(rootView, id);
            if (ivIllustration == null) {
                break missingId;
            }
            id = R.id.tvCaption;
            TextView tvCaption = ViewBindings.findChildViewById(rootView, id);
            if (tvCaption == null) {
                break missingId;
            }
            id = R.id.tvLockHint;
            TextView tvLockHint = ViewBindings.findChildViewById(rootView, id);
            if (tvLockHint == null) {
                break missingId;
            }
            id = R.id.tvPersonNames;
            TextView tvPersonNames = ViewBindings.findChildViewById(rootView, id);
            if (tvPersonNames == null) {
                break missingId;
            }
            return new ItemReaderImageBinding((LinearLayout) rootView, cardImageContainer, ivIllustration,
                    tvCaption, tvLockHint, tvPersonNames);
        }
        // With ivIllustration and tvCaption present but tvLockHint absent, id holds the tvLockHint
        // ID and the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
