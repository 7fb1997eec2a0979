/*
 * Binds a drawer note item, exposing its detail, gloss, pinyin and surface text views under one
 * LinearLayout root. The inflate overloads pass the inflated view into bind, which checks the four
 * children in a fixed order and either builds the binding or throws for the first absent one, so a
 * caller never receives a binding with a null field.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ItemDrawerNoteBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvNoteDetail;

    public final TextView tvNoteGloss;

    public final TextView tvNotePinyin;

    public final TextView tvNoteSurface;

    /**
     * Private, so the only way to get an instance is through bind after all four lookups succeed.
     */
    private ItemDrawerNoteBinding(LinearLayout rootView, TextView tvNoteDetail, TextView tvNoteGloss,
            TextView tvNotePinyin, TextView tvNoteSurface) {
        this.rootView = rootView;
        this.tvNoteDetail = tvNoteDetail;
        this.tvNoteGloss = tvNoteGloss;
        this.tvNotePinyin = tvNotePinyin;
        this.tvNoteSurface = tvNoteSurface;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemDrawerNoteBinding inflate(LayoutInflater inflater) {
        // Without a parent the root keeps no parent layout params and is not attached.
        return inflate(inflater, null, false);
    }

    public static ItemDrawerNoteBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching is kept out of the inflate call so bind always receives the layout root; a
        // null parent with attachToParent true throws at addView.
        View root = inflater.inflate(R.layout.item_drawer_note, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDrawerNoteBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.tvNoteDetail;
            TextView tvNoteDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvNoteDetail == null) {
                break missingId;
            }
            id = R.id.tvNoteGloss;
            TextView tvNoteGloss = ViewBindings.findChildViewById(rootView, id);
            if (tvNoteGloss == null) {
                break missingId;
            }
            // Order decides the error: with both tvNotePinyin and tvNoteSurface absent, the checks
            // stop here and only tvNotePinyin reaches the message.
            id = R.id.tvNotePinyin;
            TextView tvNotePinyin = ViewBindings.findChildViewById(rootView, id);
            if (tvNotePinyin == null) {
                break missingId;
            }
            id = R.id.tvNoteSurface;
            TextView tvNoteSurface = ViewBindings.findChildViewById(rootView, id);
            if (tvNoteSurface == null) {
                break missingId;
            }
            return new ItemDrawerNoteBinding((LinearLayout) rootView, tvNoteDetail, tvNoteGloss, tvNotePinyin,
                    tvNoteSurface);
        }
        // getResourceName turns the stored int back into a readable name such as
        // package:id/tvNoteGloss for the failed lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
