/*
 * Binds the about-screen layout to typed, final view fields so callers reach each view without
 * repeated id lookups. A caller gets an instance either from inflate, which inflates the layout,
 * optionally attaches it to a parent and then calls bind, or from bind directly on an already
 * inflated view. bind looks up each required child by id in a fixed order and stops at the first
 * absent one, throwing with that id's resource name. When every lookup succeeds, all the views go
 * to the private constructor, so a returned binding never holds a null field. The root must be a
 * LinearLayout, and the field main is that same root object.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Holds one public final reference per required view, plus the private root exposed through
 * getRoot; instances come only from bind.
 */
public final class ActivityAboutBinding implements ViewBinding {
  /**
   * The root view handed to bind, returned by getRoot; the field main refers to the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnFeedbackImage;

  @NonNull
  public final TextView btnFeedbackImageRemove;

  @NonNull
  public final TextView btnFeedbackSend;

  @NonNull
  public final Button btnFeedbackSignIn;

  @NonNull
  public final LinearLayout copyrightContainer;

  /**
   * Declared as plain View, so bind accepts any view class at this id and no cast to a narrower
   * type is made.
   */
  @NonNull
  public final View dotFeedback;

  @NonNull
  public final View dotNotice;

  @NonNull
  public final EditText etFeedback;

  @NonNull
  public final LinearLayout feedbackComposer;

  @NonNull
  public final LinearLayout feedbackContainer;

  @NonNull
  public final LinearLayout guideContainer;

  @NonNull
  public final ImageView ivFeedbackImagePreview;

  @NonNull
  public final LinearLayout lnFeedbackAnonNotice;

  @NonNull
  public final LinearLayout lnFeedbackImagePreview;

  /**
   * Not found by id: bind stores the root itself here, so main and getRoot() return the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final LinearLayout noticeContainer;

  @NonNull
  public final ScrollView scrollCopyright;

  @NonNull
  public final ScrollView scrollFeedback;

  @NonNull
  public final ScrollView scrollGuide;

  @NonNull
  public final ScrollView scrollNotice;

  @NonNull
  public final LinearLayout tabCopyright;

  @NonNull
  public final LinearLayout tabFeedback;

  @NonNull
  public final LinearLayout tabGuide;

  @NonNull
  public final LinearLayout tabNotice;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvFeedbackAnonNotice;

  @NonNull
  public final TextView tvFeedbackContentRules;

  @NonNull
  public final TextView tvFeedbackRules;

  @NonNull
  public final TextView tvRefresh;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTabCopyright;

  @NonNull
  public final TextView tvTabFeedback;

  @NonNull
  public final TextView tvTabGuide;

  @NonNull
  public final TextView tvTabNotice;

  /**
   * Private, so the only way in is bind, which calls this only after every lookup succeeded; none
   * of these arguments is null on that path. Many parameters share a type (TextView, LinearLayout,
   * ScrollView), so the argument order in bind must match this parameter order exactly; a swapped
   * pair would still compile and silently bind the wrong view.
   */
  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView btnFeedbackImage,
      @NonNull TextView btnFeedbackImageRemove, @NonNull TextView btnFeedbackSend,
      @NonNull Button btnFeedbackSignIn, @NonNull LinearLayout copyrightContainer,
      @NonNull View dotFeedback, @NonNull View dotNotice, @NonNull EditText etFeedback,
      @NonNull LinearLayout feedbackComposer, @NonNull LinearLayout feedbackContainer,
      @NonNull LinearLayout guideContainer, @NonNull ImageView ivFeedbackImagePreview,
      @NonNull LinearLayout lnFeedbackAnonNotice, @NonNull LinearLayout lnFeedbackImagePreview,
      @NonNull LinearLayout main, @NonNull LinearLayout noticeContainer,
      @NonNull ScrollView scrollCopyright, @NonNull ScrollView scrollFeedback,
      @NonNull ScrollView scrollGuide, @NonNull ScrollView scrollNotice,
      @NonNull LinearLayout tabCopyright, @NonNull LinearLayout tabFeedback,
      @NonNull LinearLayout tabGuide, @NonNull LinearLayout tabNotice, @NonNull TextView tvBack,
      @NonNull TextView tvFeedbackAnonNotice, @NonNull TextView tvFeedbackContentRules,
      @NonNull TextView tvFeedbackRules, @NonNull TextView tvRefresh, @NonNull TextView tvStatus,
      @NonNull TextView tvTabCopyright, @NonNull TextView tvTabFeedback,
      @NonNull TextView tvTabGuide, @NonNull TextView tvTabNotice) {
    // Stored as the concrete LinearLayout so getRoot can return that type without a cast.
    this.rootView = rootView;
    this.btnFeedbackImage = btnFeedbackImage;
    this.btnFeedbackImageRemove = btnFeedbackImageRemove;
    this.btnFeedbackSend = btnFeedbackSend;
    this.btnFeedbackSignIn = btnFeedbackSignIn;
    this.copyrightContainer = copyrightContainer;
    this.dotFeedback = dotFeedback;
    this.dotNotice = dotNotice;
    this.etFeedback = etFeedback;
    this.feedbackComposer = feedbackComposer;
    this.feedbackContainer = feedbackContainer;
    this.guideContainer = guideContainer;
    this.ivFeedbackImagePreview = ivFeedbackImagePreview;
    this.lnFeedbackAnonNotice = lnFeedbackAnonNotice;
    this.lnFeedbackImagePreview = lnFeedbackImagePreview;
    // Same object as rootView; keeping both lets callers use either name.
    this.main = main;
    this.noticeContainer = noticeContainer;
    this.scrollCopyright = scrollCopyright;
    this.scrollFeedback = scrollFeedback;
    this.scrollGuide = scrollGuide;
    this.scrollNotice = scrollNotice;
    this.tabCopyright = tabCopyright;
    this.tabFeedback = tabFeedback;
    this.tabGuide = tabGuide;
    this.tabNotice = tabNotice;
    this.tvBack = tvBack;
    this.tvFeedbackAnonNotice = tvFeedbackAnonNotice;
    this.tvFeedbackContentRules = tvFeedbackContentRules;
    this.tvFeedbackRules = tvFeedbackRules;
    this.tvRefresh = tvRefresh;
    this.tvStatus = tvStatus;
    this.tvTabCopyright = tvTabCopyright;
    this.tvTabFeedback = tvTabFeedback;
    this.tvTabGuide = tvTabGuide;
    this.tvTabNotice = tvTabNotice;
  }

  /**
   * Returns the LinearLayout root that callers pass to setContentView or attach themselves; it is
   * the instance stored in main.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, since it is dereferenced below; with false,
   * parent only supplies layout params and may be null.
   */
  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller asked to attach, so the
    // inflater returns the layout's own root instead of the parent; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      // Adds the root after inflation; bind then runs on that root, so the lookups work the same
      // whether or not it was attached.
      parent.addView(root);
    }
    // Binding happens after attaching, so a missing view throws only once the root is already
    // inside parent.
    return bind(root);
  }

  /**
   * Works in one pass over the required ids: each step writes the id into the shared variable
   * before searching, so when a lookup fails, id still holds exactly the view that was missing.
   * For example, if tvRefresh is absent, every earlier lookup succeeds, id becomes R.id.tvRefresh,
   * the break leaves the labeled block, and the exception below names that resource.
   */
  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block whose only exit other than the final return is break missingId, which skips
    // straight to the throw after the block.
    missingId: {
      id = R.id.btnFeedbackImage;
      // ViewBindings.findChildViewById searches the descendants of rootView for this id and
      // returns null when none matches, which is the signal to stop.
      TextView btnFeedbackImage = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackImage == null) {
        break missingId;
      }

      id = R.id.btnFeedbackImageRemove;
      TextView btnFeedbackImageRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackImageRemove == null) {
        break missingId;
      }

      id = R.id.btnFeedbackSend;
      TextView btnFeedbackSend = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackSend == null) {
        break missingId;
      }

      id = R.id.btnFeedbackSignIn;
      Button btnFeedbackSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackSignIn == null) {
        break missingId;
      }

      id = R.id.copyrightContainer;
      LinearLayout copyrightContainer = ViewBindings.findChildViewById(rootView, id);
      if (copyrightContainer == null) {
        break missingId;
      }

      id = R.id.dotFeedback;
      View dotFeedback = ViewBindings.findChildViewById(rootView, id);
      if (dotFeedback == null) {
        break missingId;
      }

      id = R.id.dotNotice;
      View dotNotice = ViewBindings.findChildViewById(rootView, id);
      if (dotNotice == null) {
        break missingId;
      }

      id = R.id.etFeedback;
      EditText etFeedback = ViewBindings.findChildViewById(rootView, id);
      if (etFeedback == null) {
        break missingId;
      }

      id = R.id.feedbackComposer;
      LinearLayout feedbackComposer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackComposer == null) {
        break missingId;
      }

      id = R.id.feedbackContainer;
      LinearLayout feedbackContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContainer == null) {
        break missingId;
      }

      id = R.id.guideContainer;
      LinearLayout guideContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideContainer == null) {
        break missingId;
      }

      id = R.id.ivFeedbackImagePreview;
      ImageView ivFeedbackImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (ivFeedbackImagePreview == null) {
        break missingId;
      }

      id = R.id.lnFeedbackAnonNotice;
      LinearLayout lnFeedbackAnonNotice = ViewBindings.findChildViewById(rootView, id);
      if (lnFeedbackAnonNotice == null) {
        break missingId;
      }

      id = R.id.lnFeedbackImagePreview;
      LinearLayout lnFeedbackImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (lnFeedbackImagePreview == null) {
        break missingId;
      }

      // The root is cast, not searched; if the layout's root is not a LinearLayout this throws
      // ClassCastException before any later id is checked.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.noticeContainer;
      LinearLayout noticeContainer = ViewBindings.findChildViewById(rootView, id);
      if (noticeContainer == null) {
        break missingId;
      }

      id = R.id.scrollCopyright;
      ScrollView scrollCopyright = ViewBindings.findChildViewById(rootView, id);
      if (scrollCopyright == null) {
        break missingId;
      }

      id = R.id.scrollFeedback;
      ScrollView scrollFeedback = ViewBindings.findChildViewById(rootView, id);
      if (scrollFeedback == null) {
        break missingId;
      }

      id = R.id.scrollGuide;
      ScrollView scrollGuide = ViewBindings.findChildViewById(rootView, id);
      if (scrollGuide == null) {
        break missingId;
      }

      id = R.id.scrollNotice;
      ScrollView scrollNotice = ViewBindings.findChildViewById(rootView, id);
      if (scrollNotice == null) {
        break missingId;
      }

      id = R.id.tabCopyright;
      LinearLayout tabCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tabCopyright == null) {
        break missingId;
      }

      id = R.id.tabFeedback;
      LinearLayout tabFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tabFeedback == null) {
        break missingId;
      }

      id = R.id.tabGuide;
      LinearLayout tabGuide = ViewBindings.findChildViewById(rootView, id);
      if (tabGuide == null) {
        break missingId;
      }

      id = R.id.tabNotice;
      LinearLayout tabNotice = ViewBindings.findChildViewById(rootView, id);
      if (tabNotice == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvFeedbackAnonNotice;
      TextView tvFeedbackAnonNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackAnonNotice == null) {
        break missingId;
      }

      id = R.id.tvFeedbackContentRules;
      TextView tvFeedbackContentRules = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackContentRules == null) {
        break missingId;
      }

      id = R.id.tvFeedbackRules;
      TextView tvFeedbackRules = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackRules == null) {
        break missingId;
      }

      id = R.id.tvRefresh;
      TextView tvRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tvRefresh == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTabCopyright;
      TextView tvTabCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvTabCopyright == null) {
        break missingId;
      }

      id = R.id.tvTabFeedback;
      TextView tvTabFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvTabFeedback == null) {
        break missingId;
      }

      id = R.id.tvTabGuide;
      TextView tvTabGuide = ViewBindings.findChildViewById(rootView, id);
      if (tvTabGuide == null) {
        break missingId;
      }

      id = R.id.tvTabNotice;
      TextView tvTabNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvTabNotice == null) {
        break missingId;
      }

      // Reached only when all lookups returned non-null views; rootView is cast again for the
      // private root field, giving the same object as main.
      return new ActivityAboutBinding((LinearLayout) rootView, btnFeedbackImage,
          btnFeedbackImageRemove, btnFeedbackSend, btnFeedbackSignIn, copyrightContainer, dotFeedback,
          dotNotice, etFeedback, feedbackComposer, feedbackContainer, guideContainer,
          ivFeedbackImagePreview, lnFeedbackAnonNotice, lnFeedbackImagePreview, main,
          noticeContainer, scrollCopyright, scrollFeedback, scrollGuide, scrollNotice, tabCopyright,
          tabFeedback, tabGuide, tabNotice, tvBack, tvFeedbackAnonNotice, tvFeedbackContentRules,
          tvFeedbackRules, tvRefresh, tvStatus, tvTabCopyright, tvTabFeedback, tvTabGuide,
          tvTabNotice);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message identifies
    // the view by name instead of by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, which is what keeps every public field
    // non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
