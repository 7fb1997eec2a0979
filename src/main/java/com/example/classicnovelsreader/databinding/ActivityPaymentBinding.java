/*
 * Holds direct references to the views of the payment screen layout so callers can reach them
 * without their own ID lookups. Both inflate overloads inflate R.layout.activity_payment and hand
 * the result to bind. bind walks the tree once, checks each required ID in a fixed order, and
 * passes the views it found to the private constructor. If any required view is absent, bind
 * throws a NullPointerException naming the first missing ID, so a caller gets either a fully
 * populated binding or none.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Each view field is non-null, because bind calls the constructor only after every lookup has
 * passed its null check, and main is the root itself.
 */
public final class ActivityPaymentBinding implements ViewBinding {
    /**
     * Fields are named after their view IDs and typed to the class the layout must use for that
     * ID. A view of the wrong type shows up as a ClassCastException in bind, not here.
     */
    public final LinearLayout benefitsHeader;
    public final LinearLayout bottomBar;
    public final Button btnPay;
    public final LinearLayout cardDetail;
    public final LinearLayout itemList;
    public final ImageView ivAlipay;
    public final ImageView ivAlipayCheck;
    public final ImageView ivDetailIcon;
    public final ImageView ivWechat;
    public final ImageView ivWechatCheck;
    /**
     * main is the same object as rootView, not a separate child; bind fills it by casting the root
     * instead of searching for it.
     */
    public final LinearLayout main;
    public final LinearLayout methodBar;
    public final LinearLayout priceBlock;
    public final LinearLayout rowAlipay;
    public final LinearLayout rowWechat;
    public final ScrollView scrollBody;
    public final TextView tvBack;
    public final TextView tvBenefits;
    public final TextView tvBenefitsTitle;
    public final TextView tvBenefitsToggle;
    public final TextView tvDetailTitle;
    public final TextView tvLoginHint;
    public final TextView tvPrice;
    public final TextView tvPriceLabel;
    public final TextView tvPriceNotice;
    public final TextView tvUnlockedBadge;
    public final TextView tvValidity;
    /**
     * Kept private and exposed through getRoot, whose covariant return type gives callers a
     * LinearLayout without casting.
     */
    private final LinearLayout rootView;

    /**
     * Private, so bind is the only way to build an instance; it copies arguments into fields and
     * checks nothing itself, relying on bind to have rejected nulls.
     */
    private ActivityPaymentBinding(LinearLayout rootView, LinearLayout benefitsHeader, LinearLayout bottomBar, Button btnPay, LinearLayout cardDetail, LinearLayout itemList, ImageView ivAlipay, ImageView ivAlipayCheck, ImageView ivDetailIcon, ImageView ivWechat, ImageView ivWechatCheck, LinearLayout main, LinearLayout methodBar, LinearLayout priceBlock, LinearLayout rowAlipay, LinearLayout rowWechat, ScrollView scrollBody, TextView tvBack, TextView tvBenefits, TextView tvBenefitsTitle, TextView tvBenefitsToggle, TextView tvDetailTitle, TextView tvLoginHint, TextView tvPrice, TextView tvPriceLabel, TextView tvPriceNotice, TextView tvUnlockedBadge, TextView tvValidity) {
        this.rootView = rootView;
        this.benefitsHeader = benefitsHeader;
        this.bottomBar = bottomBar;
        this.btnPay = btnPay;
        this.cardDetail = cardDetail;
        this.itemList = itemList;
        this.ivAlipay = ivAlipay;
        this.ivAlipayCheck = ivAlipayCheck;
        this.ivDetailIcon = ivDetailIcon;
        this.ivWechat = ivWechat;
        this.ivWechatCheck = ivWechatCheck;
        this.main = main;
        this.methodBar = methodBar;
        this.priceBlock = priceBlock;
        this.rowAlipay = rowAlipay;
        this.rowWechat = rowWechat;
        this.scrollBody = scrollBody;
        this.tvBack = tvBack;
        this.tvBenefits = tvBenefits;
        this.tvBenefitsTitle = tvBenefitsTitle;
        this.tvBenefitsToggle = tvBenefitsToggle;
        this.tvDetailTitle = tvDetailTitle;
        this.tvLoginHint = tvLoginHint;
        this.tvPrice = tvPrice;
        this.tvPriceLabel = tvPriceLabel;
        this.tvPriceNotice = tvPriceNotice;
        this.tvUnlockedBadge = tvUnlockedBadge;
        this.tvValidity = tvValidity;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no LayoutParams derived from a container.
     */
    public static ActivityPaymentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false and attaches by hand afterward. With attachToRoot
     * true, inflate would return the parent rather than the layout root, and bind needs the layout
     * root.
     */
    public static ActivityPaymentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing parent still lets the inflater build LayoutParams that match the parent's type,
        // even though nothing is attached yet.
        View root = inflater.inflate(R.layout.activity_payment, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any already inflated tree whose root is a LinearLayout; another root type fails at
     * the cast for main with a ClassCastException.
     */
    public static ActivityPaymentBinding bind(View rootView) {
                // Each lookup records its ID so the first missing view can be reported.
                int id;
                // Every failed check leaves this labeled block with break, and full success leaves
                // through the return inside it. The code after the block therefore runs only on
                // failure, with id still holding the ID that failed.
                missingId: {
                    // id is assigned before each lookup so the message stays accurate. If
                    // benefitsHeader is found but bottomBar is not, id equals R.id.bottomBar when
                    // the break happens.
                    id = R.id.benefitsHeader;
                    // findChildViewById searches the children of rootView and their descendants,
                    // not rootView itself. The result is cast to LinearLayout on assignment, so a
                    // view of another type under this ID throws ClassCastException here rather
                    // than yielding null.
                    LinearLayout benefitsHeader = ViewBindings.findChildViewById(rootView, id);
                    if (benefitsHeader == null) {
                        break missingId;
                    }

                    id = R.id.bottomBar;
                    LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
                    if (bottomBar == null) {
                        break missingId;
                    }

                    id = R.id.btnPay;
                    Button btnPay = ViewBindings.findChildViewById(rootView, id);
                    if (btnPay == null) {
                        break missingId;
                    }

                    id = R.id.cardDetail;
                    LinearLayout cardDetail = ViewBindings.findChildViewById(rootView, id);
                    if (cardDetail == null) {
                        break missingId;
                    }

                    id = R.id.itemList;
                    LinearLayout itemList = ViewBindings.findChildViewById(rootView, id);
                    if (itemList == null) {
                        break missingId;
                    }

                    id = R.id.ivAlipay;
                    ImageView ivAlipay = ViewBindings.findChildViewById(rootView, id);
                    if (ivAlipay == null) {
                        break missingId;
                    }

                    id = R.id.ivAlipayCheck;
                    ImageView ivAlipayCheck = ViewBindings.findChildViewById(rootView, id);
                    if (ivAlipayCheck == null) {
                        break missingId;
                    }

                    id = R.id.ivDetailIcon;
                    ImageView ivDetailIcon = ViewBindings.findChildViewById(rootView, id);
                    if (ivDetailIcon == null) {
                        break missingId;
                    }

                    id = R.id.ivWechat;
                    ImageView ivWechat = ViewBindings.findChildViewById(rootView, id);
                    if (ivWechat == null) {
                        break missingId;
                    }

                    id = R.id.ivWechatCheck;
                    ImageView ivWechatCheck = ViewBindings.findChildViewById(rootView, id);
                    if (ivWechatCheck == null) {
                        break missingId;
                    }

                    // The root is cast rather than looked up, so it needs no null check.
                    LinearLayout main = (LinearLayout) rootView;

                    id = R.id.methodBar;
                    LinearLayout methodBar = ViewBindings.findChildViewById(rootView, id);
                    if (methodBar == null) {
                        break missingId;
                    }

                    id = R.id.priceBlock;
                    LinearLayout priceBlock = ViewBindings.findChildViewById(rootView, id);
                    if (priceBlock == null) {
                        break missingId;
                    }

                    id = R.id.rowAlipay;
                    LinearLayout rowAlipay = ViewBindings.findChildViewById(rootView, id);
                    if (rowAlipay == null) {
                        break missingId;
                    }

                    id = R.id.rowWechat;
                    LinearLayout rowWechat = ViewBindings.findChildViewById(rootView, id);
                    if (rowWechat == null) {
                        break missingId;
                    }

                    id = R.id.scrollBody;
                    ScrollView scrollBody = ViewBindings.findChildViewById(rootView, id);
                    if (scrollBody == null) {
                        break missingId;
                    }

                    id = R.id.tvBack;
                    TextView tvBack = ViewBindings.findChildViewById(rootView, id);
                    if (tvBack == null) {
                        break missingId;
                    }

                    id = R.id.tvBenefits;
                    TextView tvBenefits = ViewBindings.findChildViewById(rootView, id);
                    if (tvBenefits == null) {
                        break missingId;
                    }

                    id = R.id.tvBenefitsTitle;
                    TextView tvBenefitsTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tvBenefitsTitle == null) {
                        break missingId;
                    }

                    id = R.id.tvBenefitsToggle;
                    TextView tvBenefitsToggle = ViewBindings.findChildViewById(rootView, id);
                    if (tvBenefitsToggle == null) {
                        break missingId;
                    }

                    id = R.id.tvDetailTitle;
                    TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tvDetailTitle == null) {
                        break missingId;
                    }

                    id = R.id.tvLoginHint;
                    TextView tvLoginHint = ViewBindings.findChildViewById(rootView, id);
                    if (tvLoginHint == null) {
                        break missingId;
                    }

                    // Checks stop at the first failure, so later views are never searched. If both
                    // tvPrice and tvValidity were absent, the exception would name only tvPrice.
                    id = R.id.tvPrice;
                    TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
                    if (tvPrice == null) {
                        break missingId;
                    }

                    id = R.id.tvPriceLabel;
                    TextView tvPriceLabel = ViewBindings.findChildViewById(rootView, id);
                    if (tvPriceLabel == null) {
                        break missingId;
                    }

                    id = R.id.tvPriceNotice;
                    TextView tvPriceNotice = ViewBindings.findChildViewById(rootView, id);
                    if (tvPriceNotice == null) {
                        break missingId;
                    }

                    id = R.id.tvUnlockedBadge;
                    TextView tvUnlockedBadge = ViewBindings.findChildViewById(rootView, id);
                    if (tvUnlockedBadge == null) {
                        break missingId;
                    }

                    id = R.id.tvValidity;
                    TextView tvValidity = ViewBindings.findChildViewById(rootView, id);
                    if (tvValidity == null) {
                        break missingId;
                    }

                    // Reached only when every check above passed. rootView is passed twice, as the
                    // private root and as main, so both fields hold one object.
                    return new ActivityPaymentBinding((LinearLayout) rootView, benefitsHeader, bottomBar,
                            btnPay, cardDetail, itemList, ivAlipay, ivAlipayCheck, ivDetailIcon, ivWechat,
                            ivWechatCheck, main, methodBar, priceBlock, rowAlipay, rowWechat, scrollBody,
                            tvBack, tvBenefits, tvBenefitsTitle, tvBenefitsToggle, tvDetailTitle,
                            tvLoginHint, tvPrice, tvPriceLabel, tvPriceNotice, tvUnlockedBadge, tvValidity);
                }
                // getResourceName turns the numeric id into its full package:type/entry name for a
                // readable message; it throws Resources.NotFoundException if the id is unknown to
                // rootView's resources.
                String missingId = rootView.getResources().getResourceName(id);
                // Throwing instead of returning null means callers never receive a partly bound
                // instance.
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
