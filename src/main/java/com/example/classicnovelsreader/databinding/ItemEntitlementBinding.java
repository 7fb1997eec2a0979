/*
 * Holds the views of one entitlement row, a status check image plus book name, detail and status
 * text views under a LinearLayout. inflate builds the view tree and hands it to bind, which
 * resolves the four children in order and returns the binding only if all are present. Otherwise
 * it throws with the first missing view's resource name.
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

public final class ItemEntitlementBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView ivStatusCheck;

    public final TextView tvBookName;

    public final TextView tvDetail;

    public final TextView tvStatus;

    /**
     * Private, so every instance comes from bind with all four child views already confirmed
     * non-null.
     */
    private ItemEntitlementBinding(LinearLayout rootView, ImageView ivStatusCheck, TextView tvBookName,
            TextView tvDetail, TextView tvStatus) {
        this.rootView = rootView;
        this.ivStatusCheck = ivStatusCheck;
        this.tvBookName = tvBookName;
        this.tvDetail = tvDetail;
        this.tvStatus = tvStatus;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemEntitlementBinding inflate(LayoutInflater inflater) {
        // A null parent gives the root no parent layout params and leaves it detached.
        return inflate(inflater, null, false);
    }

    public static ItemEntitlementBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The false argument keeps the returned view as the layout root for bind; attaching
        // follows separately, and a null parent with attachToParent true throws there.
        View root = inflater.inflate(R.layout.item_entitlement, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemEntitlementBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            // If ivStatusCheck is missing, the other three children are never searched and the
            // message names ivStatusCheck.
            id = R.id.ivStatusCheck;
            ImageView ivStatusCheck = ViewBindings.findChildViewById(rootView, id);
            if (ivStatusCheck == null) {
                break missingId;
            }
            id = R.id.tvBookName;
            TextView tvBookName = ViewBindings.findChildViewById(rootView, id);
            if (tvBookName == null) {
                break missingId;
            }
            id = R.id.tvDetail;
            TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvDetail == null) {
                break missingId;
            }
            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }
            // The LinearLayout cast comes after all lookups, so a root of another ViewGroup type
            // holding every child throws ClassCastException here.
            return new ItemEntitlementBinding((LinearLayout) rootView, ivStatusCheck, tvBookName, tvDetail,
                    tvStatus);
        }
        // id holds the ID of the failed lookup, since each one is stored before its search.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
