/*
 * Binds the views of the layout_drawer_notes layout to typed public fields so that callers can
 * reach each view without looking it up by id. A caller either inflates the layout through one of
 * the inflate overloads, which hand the new root to bind, or passes a root it already has straight
 * to bind. bind looks up twenty-five child views by id in a fixed order and casts the root itself
 * to LinearLayout. It calls the private constructor only when every lookup succeeds. The first
 * missing view ends the chain with a NullPointerException naming that id, and no field is
 * reassigned after construction.
 */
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
 * Holds only references to views that live in the inflated hierarchy, so an instance is only valid
 * as long as that hierarchy is in use.
 */
public final class LayoutDrawerNotesBinding implements ViewBinding {
    /**
     * Same object as drawerNotes. It is kept private and returned through getRoot, which the
     * ViewBinding interface requires.
     */
    private final LinearLayout rootView;
    /**
     * Each public field from here down is assigned once in the constructor. Because bind builds a
     * binding only after all of its lookups return a view, each field is non-null when the
     * instance comes from bind.
     */
    public final Button btnNotesUnlock;
    public final LinearLayout containerDrawerAtlas;
    /**
     * Holds the root view itself rather than a child, so it is the same reference as rootView and
     * as getRoot().
     */
    public final LinearLayout drawerNotes;
    public final ScrollView layoutNotesLocked;
    /**
     * The ten RadioButton fields are looked up independently of the three RadioGroup fields. This
     * class records nothing about which group holds which button.
     */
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
    /**
     * Only the view reference is bound here; no adapter is set on it in this class.
     */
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
     * Private, so instances come only from bind after every lookup has passed. It stores its
     * arguments unchanged and does no checks of its own.
     */
    private LayoutDrawerNotesBinding(LinearLayout rootView, Button btnNotesUnlock, LinearLayout containerDrawerAtlas,
                                     LinearLayout drawerNotes, ScrollView layoutNotesLocked, RadioButton rbKaiti,
                                     RadioButton rbLishu, RadioButton rbSans, RadioButton rbSerif,
                                     RadioButton rbSizeLarge, RadioButton rbSizeMedium, RadioButton rbSizeSmall,
                                     RadioButton rbSizeXLarge, RadioButton rbSongti, RadioButton rbXingkai,
                                     RadioGroup rgTextSize, RadioGroup rgTypeface, RadioGroup rgTypefaceLatin,
                                     RecyclerView rvNotes, HorizontalScrollView scrollDrawerAtlas, TextView tvNotesEmpty,
                                     TextView tvNotesHint, TextView tvNotesLockedBody, TextView tvNotesLockedIcon, TextView tvNotesLockedTitle,
                                     TextView tvNotesTitle, TextView tvTypefaceWarning) {
        this.rootView = rootView;
        this.btnNotesUnlock = btnNotesUnlock;
        this.containerDrawerAtlas = containerDrawerAtlas;
        this.drawerNotes = drawerNotes;
        this.layoutNotesLocked = layoutNotesLocked;
        this.rbKaiti = rbKaiti;
        this.rbLishu = rbLishu;
        this.rbSans = rbSans;
        this.rbSerif = rbSerif;
        this.rbSizeLarge = rbSizeLarge;
        this.rbSizeMedium = rbSizeMedium;
        this.rbSizeSmall = rbSizeSmall;
        this.rbSizeXLarge = rbSizeXLarge;
        this.rbSongti = rbSongti;
        this.rbXingkai = rbXingkai;
        this.rgTextSize = rgTextSize;
        this.rgTypeface = rgTypeface;
        this.rgTypefaceLatin = rgTypefaceLatin;
        this.rvNotes = rvNotes;
        this.scrollDrawerAtlas = scrollDrawerAtlas;
        this.tvNotesEmpty = tvNotesEmpty;
        this.tvNotesHint = tvNotesHint;
        this.tvNotesLockedBody = tvNotesLockedBody;
        this.tvNotesLockedIcon = tvNotesLockedIcon;
        this.tvNotesLockedTitle = tvNotesLockedTitle;
        this.tvNotesTitle = tvNotesTitle;
        this.tvTypefaceWarning = tvTypefaceWarning;
    }

    /**
     * Returns the LinearLayout the binding was built from, which is also drawerNotes. When
     * inflating without attaching, this is the view the caller must add to a container.
     */
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes a null parent and false, so the returned root has no parent until the caller adds
     * getRoot() to one.
     */
    public static LayoutDrawerNotesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes false to LayoutInflater so that it returns the inflated root rather than the parent,
     * which is the view bind expects. The parent is used only to build layout params. If
     * attachToParent is true and parent is null, addView throws NullPointerException.
     */
    public static LayoutDrawerNotesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_drawer_notes, parent, false);
        // The view is added before bind runs. If bind then throws for a missing child, the
        // inflated view stays attached to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Inflation and attaching end here. The check that each required child exists is done
        // entirely by bind.
        return bind(root);
    }

    /**
     * Accepts any root, not only one produced by inflate, so a view inflated elsewhere can be
     * bound too. The root must be a LinearLayout or the cast below throws ClassCastException, and
     * it must contain every one of the twenty-five ids looked up in this method.
     */
    public static LayoutDrawerNotesBinding bind(View rootView) {
        // Set by whichever else branch meets the first null lookup. Every path that does not
        // return assigns it, so it always holds an id when the exception below is built.
        int missingId;
        // Each lookup is nested inside the null check of the one before it, so later views are
        // never searched once one is missing. For example, if rbKaiti and rvNotes are both absent,
        // the chain stops at rbKaiti and the message names only rbKaiti.
        Button btnNotesUnlock = ViewBindings.findChildViewById(rootView, R.id.btnNotesUnlock);
        if (btnNotesUnlock != null) {
            LinearLayout containerDrawerAtlas = ViewBindings.findChildViewById(rootView, R.id.containerDrawerAtlas);
            if (containerDrawerAtlas != null) {
                // The root is cast instead of looked up, because findChildViewById searches only
                // beneath the root and would not return the root itself. The cast runs only after
                // the first two lookups succeed. A root of another type that also lacks
                // btnNotesUnlock therefore fails with a NullPointerException, not a
                // ClassCastException.
                LinearLayout drawerNotes = (LinearLayout) rootView;
                ScrollView layoutNotesLocked = ViewBindings.findChildViewById(rootView, R.id.layoutNotesLocked);
                if (layoutNotesLocked != null) {
                    RadioButton rbKaiti = ViewBindings.findChildViewById(rootView, R.id.rbKaiti);
                    if (rbKaiti != null) {
                        RadioButton rbLishu = ViewBindings.findChildViewById(rootView, R.id.rbLishu);
                        if (rbLishu != null) {
                            RadioButton rbSans = ViewBindings.findChildViewById(rootView, R.id.rbSans);
                            if (rbSans != null) {
                                RadioButton rbSerif = ViewBindings.findChildViewById(rootView, R.id.rbSerif);
                                if (rbSerif != null) {
                                    RadioButton rbSizeLarge = ViewBindings.findChildViewById(rootView, R.id.rbSizeLarge);
                                    if (rbSizeLarge != null) {
                                        RadioButton rbSizeMedium = ViewBindings.findChildViewById(rootView, R.id.rbSizeMedium);
                                        if (rbSizeMedium != null) {
                                            RadioButton rbSizeSmall = ViewBindings.findChildViewById(rootView, R.id.rbSizeSmall);
                                            if (rbSizeSmall != null) {
                                                RadioButton rbSizeXLarge = ViewBindings.findChildViewById(rootView, R.id.rbSizeXLarge);
                                                if (rbSizeXLarge != null) {
                                                    RadioButton rbSongti = ViewBindings.findChildViewById(rootView, R.id.rbSongti);
                                                    if (rbSongti != null) {
                                                        RadioButton rbXingkai = ViewBindings.findChildViewById(rootView, R.id.rbXingkai);
                                                        if (rbXingkai != null) {
                                                            RadioGroup rgTextSize = ViewBindings.findChildViewById(rootView, R.id.rgTextSize);
                                                            if (rgTextSize != null) {
                                                                RadioGroup rgTypeface = ViewBindings.findChildViewById(rootView, R.id.rgTypeface);
                                                                if (rgTypeface != null) {
                                                                    RadioGroup rgTypefaceLatin = ViewBindings.findChildViewById(rootView, R.id.rgTypefaceLatin);
                                                                    if (rgTypefaceLatin != null) {
                                                                        // Each lookup result is cast to its declared type at
                                                                        // the assignment. A view with this id that is not a
                                                                        // RecyclerView therefore throws ClassCastException
                                                                        // here instead of being reported as missing.
                                                                        RecyclerView rvNotes = ViewBindings.findChildViewById(rootView, R.id.rvNotes);
                                                                        if (rvNotes != null) {
                                                                            HorizontalScrollView scrollDrawerAtlas = ViewBindings.findChildViewById(rootView, R.id.scrollDrawerAtlas);
                                                                            if (scrollDrawerAtlas != null) {
                                                                                TextView tvNotesEmpty = ViewBindings.findChildViewById(rootView, R.id.tvNotesEmpty);
                                                                                if (tvNotesEmpty != null) {
                                                                                    TextView tvNotesHint = ViewBindings.findChildViewById(rootView, R.id.tvNotesHint);
                                                                                    if (tvNotesHint != null) {
                                                                                        TextView tvNotesLockedBody = ViewBindings.findChildViewById(rootView, R.id.tvNotesLockedBody);
                                                                                        if (tvNotesLockedBody != null) {
                                                                                            TextView tvNotesLockedIcon = ViewBindings.findChildViewById(rootView, R.id.tvNotesLockedIcon);
                                                                                            if (tvNotesLockedIcon != null) {
                                                                                                TextView tvNotesLockedTitle = ViewBindings.findChildViewById(rootView, R.id.tvNotesLockedTitle);
                                                                                                if (tvNotesLockedTitle != null) {
                                                                                                    TextView tvNotesTitle = ViewBindings.findChildViewById(rootView, R.id.tvNotesTitle);
                                                                                                    if (tvNotesTitle != null) {
                                                                                                        TextView tvTypefaceWarning = ViewBindings.findChildViewById(rootView, R.id.tvTypefaceWarning);
                                                                                                        // Last of the twenty-five lookups. Only when it
                                                                                                        // passes does the method return, so a returned
                                                                                                        // binding never holds a null field.
                                                                                                        if (tvTypefaceWarning != null) {
                                                                                                            // drawerNotes is passed twice: once as the root and
                                                                                                            // once as the drawerNotes field.
                                                                                                            return new LayoutDrawerNotesBinding(drawerNotes, btnNotesUnlock, containerDrawerAtlas, drawerNotes, layoutNotesLocked, rbKaiti, rbLishu, rbSans, rbSerif, rbSizeLarge, rbSizeMedium, rbSizeSmall, rbSizeXLarge, rbSongti, rbXingkai, rgTextSize, rgTypeface, rgTypefaceLatin, rvNotes, scrollDrawerAtlas, tvNotesEmpty, tvNotesHint, tvNotesLockedBody, tvNotesLockedIcon, tvNotesLockedTitle, tvNotesTitle, tvTypefaceWarning);
                                                                                                        }
                                                                                                        // Reached when the innermost lookup fails. Moving
                                                                                                        // outward, each else branch records the id checked
                                                                                                        // at its own depth, so the recorded id is always
                                                                                                        // that of the first lookup that returned null.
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
            // Outermost branch. btnNotesUnlock is checked first, so a root with no children
            // reports this id.
            missingId = R.id.btnNotesUnlock;
        }
        // getResourceName turns the int id into its full package:type/entry name, so the message
        // shows a readable name rather than a number. Apart from the return above, this throw is
        // the only way out of the method.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
