package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Holds the views of layout_drawer_notes. The root LinearLayout is stored twice, as rootView and
 * as drawerNotes, so both always name the same object.
 */
public final class LayoutDrawerNotesBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button btnNotesUnlock;
    public final LinearLayout containerDrawerAtlas;
    public final LinearLayout drawerNotes;
    public final ScrollView layoutNotesLocked;
    public final RadioButton rbKaiti;
    public final RadioButton rbLishu;
    public final RadioButton rbSans;
    public final RadioButton rbSerif;
    public final RadioButton rbSizeLarge;
    public final RadioButton rbSizeMedium;
    public final RadioButton rbSizeSmall;
    public final RadioButton rbSizeXLarge;
    public final RadioButton rbSongti;
    public final RadioButton rbXingkai;
    public final RadioGroup rgTextSize;
    public final RadioGroup rgTypeface;
    public final RadioGroup rgTypefaceLatin;
    public final RecyclerView rvNotes;
    public final HorizontalScrollView scrollDrawerAtlas;
    public final TextView tvNotesEmpty;
    public final TextView tvNotesHint;
    public final TextView tvNotesLockedBody;
    public final TextView tvNotesLockedIcon;
    public final TextView tvNotesLockedTitle;
    public final TextView tvNotesTitle;
    public final TextView tvTypefaceWarning;

    /**
     * Parameters are assigned to fields in the order given. bind passes the root LinearLayout as
     * both the first and the fourth argument. Reordering a parameter here means reordering the
     * matching argument in bind, or fields of the same type silently swap.
     */
    private LayoutDrawerNotesBinding(LinearLayout linearLayout, Button button, LinearLayout linearLayout2,
                                     LinearLayout linearLayout3, ScrollView scrollView, RadioButton radioButton,
                                     RadioButton radioButton2, RadioButton radioButton3, RadioButton radioButton4,
                                     RadioButton radioButton5, RadioButton radioButton6, RadioButton radioButton7,
                                     RadioButton radioButton8, RadioButton radioButton9, RadioButton radioButton10,
                                     RadioGroup radioGroup, RadioGroup radioGroup2, RadioGroup radioGroup3,
                                     RecyclerView recyclerView, HorizontalScrollView horizontalScrollView, TextView textView,
                                     TextView textView2, TextView textView3, TextView textView4, TextView textView5,
                                     TextView textView6, TextView textView7) {
        this.rootView = linearLayout;
        this.btnNotesUnlock = button;
        this.containerDrawerAtlas = linearLayout2;
        // Same object as rootView, because bind passes the root view for both.
        this.drawerNotes = linearLayout3;
        this.layoutNotesLocked = scrollView;
        this.rbKaiti = radioButton;
        this.rbLishu = radioButton2;
        this.rbSans = radioButton3;
        this.rbSerif = radioButton4;
        this.rbSizeLarge = radioButton5;
        this.rbSizeMedium = radioButton6;
        this.rbSizeSmall = radioButton7;
        this.rbSizeXLarge = radioButton8;
        this.rbSongti = radioButton9;
        this.rbXingkai = radioButton10;
        this.rgTextSize = radioGroup;
        this.rgTypeface = radioGroup2;
        this.rgTypefaceLatin = radioGroup3;
        this.rvNotes = recyclerView;
        this.scrollDrawerAtlas = horizontalScrollView;
        this.tvNotesEmpty = textView;
        this.tvNotesHint = textView2;
        this.tvNotesLockedBody = textView3;
        this.tvNotesLockedIcon = textView4;
        this.tvNotesLockedTitle = textView5;
        this.tvNotesTitle = textView6;
        this.tvTypefaceWarning = textView7;
    }

    /**
     * Returns the root LinearLayout, which is also drawerNotes.
     */
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * With a null parent, the root element's layout_ attributes are not resolved into layout
     * params, and the view is left unattached.
     */
    public static LayoutDrawerNotesBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Passes false to LayoutInflater so that it returns the inflated root rather than the parent,
     * which is the view bind expects. The parent is used only to build layout params. If
     * attachToParent is true and viewGroup is null, addView throws NullPointerException.
     */
    public static LayoutDrawerNotesBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.layout_drawer_notes, viewGroup, false);
        if (attachToParent) {
            // The view is attached before bind runs, so if bind throws, the view stays in the
            // parent.
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * The view must be the root of this layout and must be a LinearLayout, or the cast below
     * throws ClassCastException. Every child id is checked against null in a fixed order. Only the
     * first null is reported, even when several are absent. A child of the wrong class fails its
     * cast with ClassCastException rather than the missing-view error.
     */
    public static LayoutDrawerNotesBinding bind(View view) {
        // Set only on a failure path, to the id of the first lookup that returned null.
        int missingId;
        // Adding a view means adding one more nested level here, with its own else branch setting
        // missingId, and a matching constructor parameter.
        Button button = (Button) ViewBindings.findChildViewById(view, R.id.btnNotesUnlock);
        if (button != null) {
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.containerDrawerAtlas);
            if (linearLayout != null) {
                // The root is cast without a lookup or null check, because it is the view passed
                // in.
                LinearLayout linearLayout2 = (LinearLayout) view;
                ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.layoutNotesLocked);
                if (scrollView != null) {
                    RadioButton radioButton = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbKaiti);
                    if (radioButton != null) {
                        RadioButton radioButton2 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbLishu);
                        if (radioButton2 != null) {
                            RadioButton radioButton3 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSans);
                            if (radioButton3 != null) {
                                RadioButton radioButton4 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSerif);
                                if (radioButton4 != null) {
                                    RadioButton radioButton5 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSizeLarge);
                                    if (radioButton5 != null) {
                                        RadioButton radioButton6 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSizeMedium);
                                        if (radioButton6 != null) {
                                            RadioButton radioButton7 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSizeSmall);
                                            if (radioButton7 != null) {
                                                RadioButton radioButton8 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSizeXLarge);
                                                if (radioButton8 != null) {
                                                    RadioButton radioButton9 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbSongti);
                                                    if (radioButton9 != null) {
                                                        RadioButton radioButton10 = (RadioButton) ViewBindings.findChildViewById(view, R.id.rbXingkai);
                                                        if (radioButton10 != null) {
                                                            RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(view, R.id.rgTextSize);
                                                            if (radioGroup != null) {
                                                                RadioGroup radioGroup2 = (RadioGroup) ViewBindings.findChildViewById(view, R.id.rgTypeface);
                                                                if (radioGroup2 != null) {
                                                                    RadioGroup radioGroup3 = (RadioGroup) ViewBindings.findChildViewById(view, R.id.rgTypefaceLatin);
                                                                    if (radioGroup3 != null) {
                                                                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.rvNotes);
                                                                        if (recyclerView != null) {
                                                                            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) ViewBindings.findChildViewById(view, R.id.scrollDrawerAtlas);
                                                                            if (horizontalScrollView != null) {
                                                                                TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tvNotesEmpty);
                                                                                if (textView != null) {
                                                                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.tvNotesHint);
                                                                                    if (textView2 != null) {
                                                                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.tvNotesLockedBody);
                                                                                        if (textView3 != null) {
                                                                                            TextView textView4 = (TextView) ViewBindings.findChildViewById(view, R.id.tvNotesLockedIcon);
                                                                                            if (textView4 != null) {
                                                                                                TextView textView5 = (TextView) ViewBindings.findChildViewById(view, R.id.tvNotesLockedTitle);
                                                                                                if (textView5 != null) {
                                                                                                    TextView textView6 = (TextView) ViewBindings.findChildViewById(view, R.id.tvNotesTitle);
                                                                                                    if (textView6 != null) {
                                                                                                        TextView textView7 = (TextView) ViewBindings.findChildViewById(view, R.id.tvTypefaceWarning);
                                                                                                        if (textView7 != null) {
                                                                                                            // linearLayout2 appears twice: once as the root and
                                                                                                            // once as drawerNotes.
                                                                                                            return new LayoutDrawerNotesBinding(linearLayout2, button, linearLayout, linearLayout2, scrollView, radioButton, radioButton2, radioButton3, radioButton4, radioButton5, radioButton6, radioButton7, radioButton8, radioButton9, radioButton10, radioGroup, radioGroup2, radioGroup3, recyclerView, horizontalScrollView, textView, textView2, textView3, textView4, textView5, textView6, textView7);
                                                                                                        }
                                                                                                        // Reached only when every earlier lookup succeeded
                                                                                                        // and this last one returned null.
                                                                                                        missingId = R.id.tvTypefaceWarning;
                                                                                                    } else {
                                                                                                        missingId = R.id.tvNotesTitle;
                                                                                                    }
                                                                                                } else {
                                                                                                    missingId = R.id.tvNotesLockedTitle;
                                                                                                }
                                                                                            } else {
                                                                                                missingId = R.id.tvNotesLockedIcon;
                                                                                            }
                                                                                        } else {
                                                                                            missingId = R.id.tvNotesLockedBody;
                                                                                        }
                                                                                    } else {
                                                                                        missingId = R.id.tvNotesHint;
                                                                                    }
                                                                                } else {
                                                                                    missingId = R.id.tvNotesEmpty;
                                                                                }
                                                                            } else {
                                                                                missingId = R.id.scrollDrawerAtlas;
                                                                            }
                                                                        } else {
                                                                            missingId = R.id.rvNotes;
                                                                        }
                                                                    } else {
                                                                        missingId = R.id.rgTypefaceLatin;
                                                                    }
                                                                } else {
                                                                    missingId = R.id.rgTypeface;
                                                                }
                                                            } else {
                                                                missingId = R.id.rgTextSize;
                                                            }
                                                        } else {
                                                            missingId = R.id.rbXingkai;
                                                        }
                                                    } else {
                                                        missingId = R.id.rbSongti;
                                                    }
                                                } else {
                                                    missingId = R.id.rbSizeXLarge;
                                                }
                                            } else {
                                                missingId = R.id.rbSizeSmall;
                                            }
                                        } else {
                                            missingId = R.id.rbSizeMedium;
                                        }
                                    } else {
                                        missingId = R.id.rbSizeLarge;
                                    }
                                } else {
                                    missingId = R.id.rbSerif;
                                }
                            } else {
                                missingId = R.id.rbSans;
                            }
                        } else {
                            missingId = R.id.rbLishu;
                        }
                    } else {
                        missingId = R.id.rbKaiti;
                    }
                } else {
                    missingId = R.id.layoutNotesLocked;
                }
            } else {
                missingId = R.id.containerDrawerAtlas;
            }
        } else {
            missingId = R.id.btnNotesUnlock;
        }
        // The message uses the resource name in package:type/entry form, so a missing rvNotes
        // shows as an id ending in id/rvNotes.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }
}
