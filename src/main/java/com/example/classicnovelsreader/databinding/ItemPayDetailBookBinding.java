/*
 * Binds a payment-detail book row holding a name and a price text view inside a LinearLayout root.
 * inflate creates the row and bind finds both children, throwing with the missing view's resource
 * name when either is absent.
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

public final class ItemPayDetailBookBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvItemName;

    public final TextView tvItemPrice;

    private ItemPayDetailBookBinding(LinearLayout rootView, TextView tvItemName, TextView tvItemPrice) {
        this.rootView = rootView;
        this.tvItemName = tvItemName;
        this.tvItemPrice = tvItemPrice;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemPayDetailBookBinding inflate(LayoutInflater inflater) {
        // With a null parent the row carries no parent layout params and stays detached.
        return inflate(inflater, null, false);
    }

    public static ItemPayDetailBookBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching so bind gets the row root, then adds it only on request; a
        // null parent with attachToParent true throws at addView.
        View root = inflater.inflate(R.layout.item_pay_detail_book, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemPayDetailBookBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.tvItemName;
            TextView tvItemName = ViewBindings.findChildViewById(rootView, id);
            if (tvItemName == null) {
                break missingId;
            }
            id = R.id.tvItemPrice;
            TextView tvItemPrice = ViewBindings.findChildViewById(rootView, id);
            if (tvItemPrice == null) {
                break missingId;
            }
            // Cast after both lookups, so a root of another ViewGroup type holding both children
            // fails with ClassCastException.
            return new ItemPayDetailBookBinding((LinearLayout) rootView, tvItemName, tvItemPrice);
        }
        // If tvItemName is found but tvItemPrice is not, id still holds the price ID and the
        // message names tvItemPrice.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
