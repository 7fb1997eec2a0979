/*
 * Wraps one inflated atlas drawer item so callers reach its frame, thumbnail image and two text
 * views through fields instead of repeated lookups. Both inflate overloads end in bind, which
 * finds each child, throws if any is absent and otherwise builds the binding through the private
 * constructor. bind can also be called on its own for a view inflated elsewhere.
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

public final class ItemDrawerAtlasBinding implements ViewBinding {
    private final FrameLayout rootView;

    /**
     * Holds the same object as rootView, because bind casts the root itself rather than searching
     * for it.
     */
    public final FrameLayout cardAtlasItem;

    public final ImageView ivAtlasThumb;

    public final TextView tvAtlasItemLegend;

    public final TextView tvAtlasItemTitle;

    /**
     * Private, so instances come only from bind, which reaches this call only after every lookup
     * returned non-null.
     */
    private ItemDrawerAtlasBinding(FrameLayout rootView, FrameLayout cardAtlasItem, ImageView ivAtlasThumb,
            TextView tvAtlasItemLegend, TextView tvAtlasItemTitle) {
        this.rootView = rootView;
        this.cardAtlasItem = cardAtlasItem;
        this.ivAtlasThumb = ivAtlasThumb;
        this.tvAtlasItemLegend = tvAtlasItemLegend;
        this.tvAtlasItemTitle = tvAtlasItemTitle;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemDrawerAtlasBinding inflate(LayoutInflater inflater) {
        // A null parent means the root gets no parent layout params and is never attached.
        return inflate(inflater, null, false);
    }

    public static ItemDrawerAtlasBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The attach flag passed here is always false, so the parent only supplies layout params
        // and attaching happens below; attachToParent true with a null parent throws on addView.
        View root = inflater.inflate(R.layout.item_drawer_atlas, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDrawerAtlasBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            // This cast runs before any lookup, so a root that is not a FrameLayout throws
            // ClassCastException instead of the missing-view error.
            FrameLayout cardAtlasItem = (FrameLayout) rootView;
            id = R.id.ivAtlasThumb;
            ImageView ivAtlasThumb = ViewBindings.findChildViewById(rootView, id);
            if (ivAtlasThumb == null) {
                break missingId;
            }
            id = R.id.tvAtlasItemLegend;
            TextView tvAtlasItemLegend = ViewBindings.findChildViewById(rootView, id);
            if (tvAtlasItemLegend == null) {
                break missingId;
            }
            id = R.id.tvAtlasItemTitle;
            TextView tvAtlasItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvAtlasItemTitle == null) {
                break missingId;
            }
            return new ItemDrawerAtlasBinding((FrameLayout) rootView, cardAtlasItem, ivAtlasThumb,
                    tvAtlasItemLegend, tvAtlasItemTitle);
        }
        // id still holds the last ID tried, so if tvAtlasItemLegend is absent the message names
        // that view in package:id/tvAtlasItemLegend form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
