/*
 * Gives a chapter row in the drawer catalog typed access to its name and number text views inside
 * a LinearLayout root. inflate reads the layout and defers to bind, which returns a binding only
 * when both children are found and otherwise throws naming the first absent one.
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

public final class ItemDrawerCatalogBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvChapterName;

    public final TextView tvChapterNo;

    private ItemDrawerCatalogBinding(LinearLayout rootView, TextView tvChapterName, TextView tvChapterNo) {
        this.rootView = rootView;
        this.tvChapterName = tvChapterName;
        this.tvChapterNo = tvChapterNo;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemDrawerCatalogBinding inflate(LayoutInflater inflater) {
        // Passing a null parent leaves the root without parent layout params and unattached.
        return inflate(inflater, null, false);
    }

    public static ItemDrawerCatalogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach off even when attachToParent is true, then adds the view itself;
        // true with a null parent throws on addView.
        View root = inflater.inflate(R.layout.item_drawer_catalog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDrawerCatalogBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.tvChapterName;
            TextView tvChapterName = ViewBindings.findChildViewById(rootView, id);
            if (tvChapterName == null) {
                break missingId;
            }
            id = R.id.tvChapterNo;
            TextView tvChapterNo = ViewBindings.findChildViewById(rootView, id);
            if (tvChapterNo == null) {
                break missingId;
            }
            // The root cast comes after both lookups, so a non-LinearLayout root that still holds
            // both children fails here with ClassCastException.
            return new ItemDrawerCatalogBinding((LinearLayout) rootView, tvChapterName, tvChapterNo);
        }
        // Reached only through a break, so id names whichever of the two lookups failed first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
