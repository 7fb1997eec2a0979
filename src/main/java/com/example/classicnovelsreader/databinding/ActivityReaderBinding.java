/*
 * Gathers the reader screen's views from R.layout.activity_reader into one object, including
 * binding objects for three sections the layout includes by reference. Both inflate overloads lead
 * into bind, which checks each required ID in order and wraps the roots of the included sections
 * in their own binding classes. It then calls the private constructor with everything it found.
 * The first absent ID aborts the process with a NullPointerException naming that ID, so a returned
 * binding has every reference filled. The layout root must be a FrameLayout; it is returned by
 * getRoot and also stored as main.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.ZoomableImageView;

/**
 * Every public field is final and assigned once in the constructor. includeDrawerCatalog,
 * includeDrawerNotes and overlayIntro hold binding objects rather than views, so views inside
 * those sections are reached through the nested bindings' own fields.
 */
public final class ActivityReaderBinding implements ViewBinding {
    public final Button btnBack;
    public final Button btnCatalog;
    public final Button btnExit;
    /**
     * Typed as TextView despite its btn prefix, so only the TextView API is available on it.
     * bind's cast to TextView also accepts a Button, since Button extends TextView.
     */
    public final TextView btnMapFullClose;
    public final Button btnNextChapter;
    public final Button btnNotes;
    public final Button btnOpenMaps;
    /**
     * The first and last page controls are ImageButtons, while the previous and next ones are
     * Buttons. ImageButton does not extend Button, so the two pairs cannot share a Button-typed
     * variable.
     */
    public final ImageButton btnPageFirst;
    public final ImageButton btnPageLast;
    public final Button btnPageNext;
    public final Button btnPagePrev;
    public final Button btnPrevChapter;
    /**
     * Held as a plain View, so any view class under this ID passes bind's check as long as the ID
     * is present.
     */
    public final View drawerScrim;
    public final EditText etPageNo;
    /**
     * Stores the nested binding built from the included root view, not the view itself.
     */
    public final LayoutDrawerCatalogBinding includeDrawerCatalog;
    public final LayoutDrawerNotesBinding includeDrawerNotes;
    /**
     * Uses the app's own ZoomableImageView, so the layout must declare that class or a subclass
     * under ivMapFull, or bind fails with a ClassCastException.
     */
    public final ZoomableImageView ivMapFull;
    public final LinearLayout layoutMapFullEmpty;
    public final LinearLayout layoutMenu;
    public final LinearLayout layoutMenuButtons;
    public final LinearLayout layoutPager;
    /**
     * Same object as rootView, filled by a cast in bind rather than a lookup.
     */
    public final FrameLayout main;
    public final LayoutReaderIntroBinding overlayIntro;
    public final FrameLayout overlayMapFull;
    public final RecyclerView recyclerViewContent;
    public final TextView tvChapterSwitchHint;
    public final TextView tvChapterTitle;
    public final TextView tvMapFullCredit;
    public final TextView tvMapFullEmptyBody;
    public final TextView tvMapFullEmptyTitle;
    public final TextView tvMapFullHint;
    public final TextView tvMapFullTitle;
    public final TextView tvPageTotal;
    public final TextView tvResumeHint;
    /**
     * Private and returned through getRoot, whose FrameLayout return type spares callers a cast.
     */
    private final FrameLayout rootView;

    /**
     * Private, so bind is the only caller. Arguments are stored without checks, relying on bind
     * having rejected every null first.
     */
    private ActivityReaderBinding(FrameLayout rootView, Button btnBack, Button btnCatalog,
            Button btnExit, TextView btnMapFullClose, Button btnNextChapter, Button btnNotes,
            Button btnOpenMaps, ImageButton btnPageFirst, ImageButton btnPageLast,
            Button btnPageNext, Button btnPagePrev, Button btnPrevChapter, View drawerScrim,
            EditText etPageNo, LayoutDrawerCatalogBinding includeDrawerCatalog,
            LayoutDrawerNotesBinding includeDrawerNotes, ZoomableImageView ivMapFull,
            LinearLayout layoutMapFullEmpty, LinearLayout layoutMenu,
            LinearLayout layoutMenuButtons, LinearLayout layoutPager, FrameLayout main,
            LayoutReaderIntroBinding overlayIntro, FrameLayout overlayMapFull,
            RecyclerView recyclerViewContent, TextView tvChapterSwitchHint,
            TextView tvChapterTitle, TextView tvMapFullCredit, TextView tvMapFullEmptyBody,
            TextView tvMapFullEmptyTitle, TextView tvMapFullHint, TextView tvMapFullTitle,
            TextView tvPageTotal, TextView tvResumeHint) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCatalog = btnCatalog;
        this.btnExit = btnExit;
        this.btnMapFullClose = btnMapFullClose;
        this.btnNextChapter = btnNextChapter;
        this.btnNotes = btnNotes;
        this.btnOpenMaps = btnOpenMaps;
        this.btnPageFirst = btnPageFirst;
        this.btnPageLast = btnPageLast;
        this.btnPageNext = btnPageNext;
        this.btnPagePrev = btnPagePrev;
        this.btnPrevChapter = btnPrevChapter;
        this.drawerScrim = drawerScrim;
        this.etPageNo = etPageNo;
        this.includeDrawerCatalog = includeDrawerCatalog;
        this.includeDrawerNotes = includeDrawerNotes;
        this.ivMapFull = ivMapFull;
        this.layoutMapFullEmpty = layoutMapFullEmpty;
        this.layoutMenu = layoutMenu;
        this.layoutMenuButtons = layoutMenuButtons;
        this.layoutPager = layoutPager;
        this.main = main;
        this.overlayIntro = overlayIntro;
        this.overlayMapFull = overlayMapFull;
        this.recyclerViewContent = recyclerViewContent;
        this.tvChapterSwitchHint = tvChapterSwitchHint;
        this.tvChapterTitle = tvChapterTitle;
        this.tvMapFullCredit = tvMapFullCredit;
        this.tvMapFullEmptyBody = tvMapFullEmptyBody;
        this.tvMapFullEmptyTitle = tvMapFullEmptyTitle;
        this.tvMapFullHint = tvMapFullHint;
        this.tvMapFullTitle = tvMapFullTitle;
        this.tvPageTotal = tvPageTotal;
        this.tvResumeHint = tvResumeHint;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root receives no container-specific LayoutParams.
     */
    public static ActivityReaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches directly, because inflate with attachToRoot true returns the
     * parent, while bind must receive the layout root.
     */
    public static ActivityReaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Supplying parent lets the inflater create LayoutParams matching the parent's type even
        // though attachment is deferred.
        View root = inflater.inflate(R.layout.activity_reader, parent, false);
        // When attachToParent is true, parent must not be null, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Any inflated tree whose root is a FrameLayout can be bound; a different root type throws
     * ClassCastException at the cast for main.
     */
    public static ActivityReaderBinding bind(View rootView) {
                // Each lookup records its ID so the first missing view can be reported.
                int id;
                // A failed check breaks out of this labeled block to the error code below, while a
                // full success returns from inside it. Reaching the code after the block therefore
                // always means id names a missing view.
                missingId: {
                    // Setting id before each lookup keeps the report exact. If btnBack and
                    // btnCatalog are found but btnExit is not, id still equals R.id.btnExit at the
                    // break.
                    id = R.id.btnBack;
                    // findChildViewById searches below rootView, not rootView itself. Assigning
                    // its generic result to Button casts it, so a view of another type under this
                    // ID throws ClassCastException here.
                    Button btnBack = ViewBindings.findChildViewById(rootView, id);
                    if (btnBack == null) {
                        break missingId;
                    }

                    id = R.id.btnCatalog;
                    Button btnCatalog = ViewBindings.findChildViewById(rootView, id);
                    if (btnCatalog == null) {
                        break missingId;
                    }

                    id = R.id.btnExit;
                    Button btnExit = ViewBindings.findChildViewById(rootView, id);
                    if (btnExit == null) {
                        break missingId;
                    }

                    id = R.id.btnMapFullClose;
                    TextView btnMapFullClose = ViewBindings.findChildViewById(rootView, id);
                    if (btnMapFullClose == null) {
                        break missingId;
                    }

                    id = R.id.btnNextChapter;
                    Button btnNextChapter = ViewBindings.findChildViewById(rootView, id);
                    if (btnNextChapter == null) {
                        break missingId;
                    }

                    id = R.id.btnNotes;
                    Button btnNotes = ViewBindings.findChildViewById(rootView, id);
                    if (btnNotes == null) {
                        break missingId;
                    }

                    id = R.id.btnOpenMaps;
                    Button btnOpenMaps = ViewBindings.findChildViewById(rootView, id);
                    if (btnOpenMaps == null) {
                        break missingId;
                    }

                    id = R.id.btnPageFirst;
                    ImageButton btnPageFirst = ViewBindings.findChildViewById(rootView, id);
                    if (btnPageFirst == null) {
                        break missingId;
                    }

                    id = R.id.btnPageLast;
                    ImageButton btnPageLast = ViewBindings.findChildViewById(rootView, id);
                    if (btnPageLast == null) {
                        break missingId;
                    }

                    id = R.id.btnPageNext;
                    Button btnPageNext = ViewBindings.findChildViewById(rootView, id);
                    if (btnPageNext == null) {
                        break missingId;
                    }

                    id = R.id.btnPagePrev;
                    Button btnPagePrev = ViewBindings.findChildViewById(rootView, id);
                    if (btnPagePrev == null) {
                        break missingId;
                    }

                    id = R.id.btnPrevChapter;
                    Button btnPrevChapter = ViewBindings.findChildViewById(rootView, id);
                    if (btnPrevChapter == null) {
                        break missingId;
                    }

                    id = R.id.drawerScrim;
                    View drawerScrim = ViewBindings.findChildViewById(rootView, id);
                    if (drawerScrim == null) {
                        break missingId;
                    }

                    id = R.id.etPageNo;
                    EditText etPageNo = ViewBindings.findChildViewById(rootView, id);
                    if (etPageNo == null) {
                        break missingId;
                    }

                    id = R.id.includeDrawerCatalog;
                    // Only the presence of the included section's root is checked here, so it is
                    // found as a plain View.
                    View includeDrawerCatalog = ViewBindings.findChildViewById(rootView, id);
                    if (includeDrawerCatalog == null) {
                        break missingId;
                    }
                    // The nested bind resolves the views inside the included section, starting
                    // from that root. It runs right after the null check, so any exception it
                    // raises surfaces before the remaining outer lookups run.
                    LayoutDrawerCatalogBinding bindingIncludeDrawerCatalog = LayoutDrawerCatalogBinding.bind(includeDrawerCatalog);

                    id = R.id.includeDrawerNotes;
                    View includeDrawerNotes = ViewBindings.findChildViewById(rootView, id);
                    if (includeDrawerNotes == null) {
                        break missingId;
                    }
                    // Same pattern as the catalog drawer: the notes section root is checked for
                    // presence and then handed to its own binding class.
                    LayoutDrawerNotesBinding bindingIncludeDrawerNotes = LayoutDrawerNotesBinding.bind(includeDrawerNotes);

                    id = R.id.ivMapFull;
                    // Assignment casts the found view to ZoomableImageView; a plain ImageView
                    // under this ID would fail here.
                    ZoomableImageView ivMapFull = ViewBindings.findChildViewById(rootView, id);
                    if (ivMapFull == null) {
                        break missingId;
                    }

                    id = R.id.layoutMapFullEmpty;
                    LinearLayout layoutMapFullEmpty = ViewBindings.findChildViewById(rootView, id);
                    if (layoutMapFullEmpty == null) {
                        break missingId;
                    }

                    id = R.id.layoutMenu;
                    LinearLayout layoutMenu = ViewBindings.findChildViewById(rootView, id);
                    if (layoutMenu == null) {
                        break missingId;
                    }

                    id = R.id.layoutMenuButtons;
                    LinearLayout layoutMenuButtons = ViewBindings.findChildViewById(rootView, id);
                    if (layoutMenuButtons == null) {
                        break missingId;
                    }

                    id = R.id.layoutPager;
                    LinearLayout layoutPager = ViewBindings.findChildViewById(rootView, id);
                    if (layoutPager == null) {
                        break missingId;
                    }

                    // The root is cast rather than searched for, so main needs no null check.
                    FrameLayout main = (FrameLayout) rootView;

                    id = R.id.overlayIntro;
                    View overlayIntro = ViewBindings.findChildViewById(rootView, id);
                    if (overlayIntro == null) {
                        break missingId;
                    }
                    // overlayIntro is handled like the two drawers: the included root is checked,
                    // then wrapped in LayoutReaderIntroBinding before the lookups continue.
                    LayoutReaderIntroBinding bindingOverlayIntro = LayoutReaderIntroBinding.bind(overlayIntro);

                    id = R.id.overlayMapFull;
                    FrameLayout overlayMapFull = ViewBindings.findChildViewById(rootView, id);
                    if (overlayMapFull == null) {
                        break missingId;
                    }

                    id = R.id.recyclerViewContent;
                    RecyclerView recyclerViewContent = ViewBindings.findChildViewById(rootView, id);
                    if (recyclerViewContent == null) {
                        break missingId;
                    }

                    id = R.id.tvChapterSwitchHint;
                    TextView tvChapterSwitchHint = ViewBindings.findChildViewById(rootView, id);
                    if (tvChapterSwitchHint == null) {
                        break missingId;
                    }

                    id = R.id.tvChapterTitle;
                    TextView tvChapterTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tvChapterTitle == null) {
                        break missingId;
                    }

                    id = R.id.tvMapFullCredit;
                    TextView tvMapFullCredit = ViewBindings.findChildViewById(rootView, id);
                    if (tvMapFullCredit == null) {
                        break missingId;
                    }

                    id = R.id.tvMapFullEmptyBody;
                    TextView tvMapFullEmptyBody = ViewBindings.findChildViewById(rootView, id);
                    if (tvMapFullEmptyBody == null) {
                        break missingId;
                    }

                    id = R.id.tvMapFullEmptyTitle;
                    TextView tvMapFullEmptyTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tvMapFullEmptyTitle == null) {
                        break missingId;
                    }

                    id = R.id.tvMapFullHint;
                    TextView tvMapFullHint = ViewBindings.findChildViewById(rootView, id);
                    if (tvMapFullHint == null) {
                        break missingId;
                    }

                    id = R.id.tvMapFullTitle;
                    TextView tvMapFullTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tvMapFullTitle == null) {
                        break missingId;
                    }

                    id = R.id.tvPageTotal;
                    TextView tvPageTotal = ViewBindings.findChildViewById(rootView, id);
                    if (tvPageTotal == null) {
                        break missingId;
                    }

                    // Lookups stop at the first failure, so if tvChapterTitle and tvResumeHint
                    // were both absent, only tvChapterTitle would be named.
                    id = R.id.tvResumeHint;
                    TextView tvResumeHint = ViewBindings.findChildViewById(rootView, id);
                    if (tvResumeHint == null) {
                        break missingId;
                    }

                    // Reached only after every check passed. The three nested bindings are passed
                    // in place of their root views, and rootView is passed both as the private
                    // root and as main.
                    return new ActivityReaderBinding((FrameLayout) rootView, btnBack, btnCatalog, btnExit,
                            btnMapFullClose, btnNextChapter, btnNotes, btnOpenMaps, btnPageFirst,
                            btnPageLast, btnPageNext, btnPagePrev, btnPrevChapter, drawerScrim, etPageNo,
                            bindingIncludeDrawerCatalog, bindingIncludeDrawerNotes, ivMapFull,
                            layoutMapFullEmpty, layoutMenu, layoutMenuButtons, layoutPager, main,
                            bindingOverlayIntro, overlayMapFull, recyclerViewContent, tvChapterSwitchHint,
                            tvChapterTitle, tvMapFullCredit, tvMapFullEmptyBody, tvMapFullEmptyTitle,
                            tvMapFullHint, tvMapFullTitle, tvPageTotal, tvResumeHint);
                }
                // getResourceName converts the numeric id into its package:type/entry name; an id
                // unknown to rootView's resources makes it throw Resources.NotFoundException
                // instead.
                String missingId = rootView.getResources().getResourceName(id);
                // Throwing rather than returning null guarantees a caller never holds a binding
                // with unresolved views.
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
