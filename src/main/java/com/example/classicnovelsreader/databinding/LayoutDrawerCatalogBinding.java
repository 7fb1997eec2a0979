/*
 * Binds the catalog drawer panel: a home button, a search field with its clear button, container
 * and info text, book info and title texts, and a RecyclerView, all under one LinearLayout that is
 * also exposed as drawerCatalog. inflate creates the panel and passes it to bind, which searches
 * the eight children in a fixed order. It returns a binding only when all are found and otherwise
 * throws with the first missing one's resource name.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class LayoutDrawerCatalogBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button btnCatalogSearchClear;

    public final Button btnDrawerHome;

    /**
     * Same object as rootView, because bind obtains it by casting the root rather than by lookup.
     */
    public final LinearLayout drawerCatalog;

    public final EditText etCatalogSearch;

    /**
     * Found by ID rather than cast, so the view with this ID must be a LinearLayout; the generic
     * lookup result is cast on assignment, and a view of another type throws ClassCastException
     * there.
     */
    public final LinearLayout layoutCatalogSearch;

    public final RecyclerView rvCatalog;

    public final TextView tvCatalogBookInfo;

    public final TextView tvCatalogSearchInfo;

    public final TextView tvCatalogTitle;

    /**
     * Private, so instances come only from bind, which calls it once every one of the ten views is
     * non-null.
     */
    private LayoutDrawerCatalogBinding(LinearLayout rootView, Button btnCatalogSearchClear, Button btnDrawerHome,
            LinearLayout drawerCatalog, EditText etCatalogSearch, LinearLayout layoutCatalogSearch,
            RecyclerView rvCatalog, TextView tvCatalogBookInfo, TextView tvCatalogSearchInfo,
            TextView tvCatalogTitle) {
        this.rootView = rootView;
        this.btnCatalogSearchClear = btnCatalogSearchClear;
        this.btnDrawerHome = btnDrawerHome;
        this.drawerCatalog = drawerCatalog;
        this.etCatalogSearch = etCatalogSearch;
        this.layoutCatalogSearch = layoutCatalogSearch;
        this.rvCatalog = rvCatalog;
        this.tvCatalogBookInfo = tvCatalogBookInfo;
        this.tvCatalogSearchInfo = tvCatalogSearchInfo;
        this.tvCatalogTitle = tvCatalogTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static LayoutDrawerCatalogBinding inflate(LayoutInflater inflater) {
        // A null parent gives the panel no parent layout params and leaves it detached.
        return inflate(inflater, null, false);
    }

    public static LayoutDrawerCatalogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The attach flag is always false so bind receives the panel root; attaching happens
        // below, and true with a null parent throws at addView.
        View root = inflater.inflate(R.layout.layout_drawer_catalog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutDrawerCatalogBinding bind(View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            // Lookups run in a fixed order: if both btnDrawerHome and rvCatalog are absent, the
            // check stops at btnDrawerHome and only that name is reported.
            id = R.id.btnCatalogSearchClear;
            Button btnCatalogSearchClear = ViewBindings.findChildViewById(rootView, id);
            if (btnCatalogSearchClear == null) {
                break missingId;
            }
            id = R.id.btnDrawerHome;
            Button btnDrawerHome = ViewBindings.findChildViewById(rootView, id);
            if (btnDrawerHome == null) {
                break missingId;
            }
            // The cast sits after the two button lookups, so a ViewGroup root of another type
            // holding both buttons fails here with ClassCastException.
            LinearLayout drawerCatalog = (LinearLayout) rootView;
            id = R.id.etCatalogSearch;
            EditText etCatalogSearch = ViewBindings.findChildViewById(rootView, id);
            if (etCatalogSearch == null) {
                break missingId;
            }
            id = R.id.layoutCatalogSearch;
            LinearLayout layoutCatalogSearch = ViewBindings.findChildViewById(rootView, id);
            if (layoutCatalogSearch == null) {
                break missingId;
            }
            id = R.id.rvCatalog;
            RecyclerView rvCatalog = ViewBindings.findChildViewById(rootView, id);
            if (rvCatalog == null) {
                break missingId;
            }
            id = R.id.tvCatalogBookInfo;
            TextView tvCatalogBookInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvCatalogBookInfo == null) {
                break missingId;
            }
            id = R.id.tvCatalogSearchInfo;
            TextView tvCatalogSearchInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvCatalogSearchInfo == null) {
                break missingId;
            }
            id = R.id.tvCatalogTitle;
            TextView tvCatalogTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvCatalogTitle == null) {
                break missingId;
            }
            // rootView and drawerCatalog are passed as the same view, so getRoot and drawerCatalog
            // return one object.
            return new LayoutDrawerCatalogBinding((LinearLayout) rootView, btnCatalogSearchClear, btnDrawerHome,
                    drawerCatalog, etCatalogSearch, layoutCatalogSearch, rvCatalog, tvCatalogBookInfo,
                    tvCatalogSearchInfo, tvCatalogTitle);
        }
        // id keeps the ID of the lookup that broke out, so the message names exactly that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
