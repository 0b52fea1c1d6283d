/*
 * Gives typed, non-null access to the sixteen views that the hive_default_popup layout needs,
 * under its ConstraintLayout root. Instances are created only by bind. Both inflate overloads
 * build the view tree from R.layout.hive_default_popup and pass its root to bind. bind looks up
 * every required ID in a fixed order and either constructs the binding or throws, naming the first
 * ID it could not find. Apart from the final view references, the binding holds no state.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvivo.ui.R;
import com.galvivo.ui.view.HiveAnimationButton;
import com.galvivo.ui.view.HiveTextView;
import com.galvivo.ui.view.MaxHeightScrollView;

/**
 * This class holds all of the {@link View}s inside `@layout/hive_default_popup.xml`.
 */
public final class HiveDefaultPopupBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot; bind fills it by casting the root it was given to
   * ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and non-null, because bind breaks out before construction whenever
   * any lookup returns null.
   */
  public final Space hiveDefaultPopupBottomMargin;

  public final HiveAnimationButton hiveDefaultPopupDialogClose;

  public final TextView hiveDefaultPopupDialogMainButton;

  public final TextView hiveDefaultPopupDialogMessage;

  public final TextView hiveDefaultPopupDialogSubButton;

  public final TextView hiveDefaultPopupDialogTimer;

  public final LinearLayout hiveDefaultPopupDialogTimerArea;

  public final HiveTextView hiveDefaultPopupDialogTitle;

  public final LinearLayout hiveDefaultPopupScrollContentLinear;

  public final MaxHeightScrollView hiveDefaultPopupScrollView;

  public final Space hiveDefaultPopupTopMargin;

  public final ConstraintLayout popupButtonAreaLayout;

  public final FrameLayout popupButtonMainButton;

  public final Space popupButtonSpace;

  public final FrameLayout popupButtonSubButton;

  public final ConstraintLayout popupLayout;

  /**
   * Private, so bind is the only caller. The argument order must match the parameter list exactly:
   * several neighbours share a type, such as the four consecutive TextViews, so a swap would still
   * compile but cross the fields.
   */
  private HiveDefaultPopupBinding(ConstraintLayout rootView,
      Space hiveDefaultPopupBottomMargin,
      HiveAnimationButton hiveDefaultPopupDialogClose,
      TextView hiveDefaultPopupDialogMainButton,
      TextView hiveDefaultPopupDialogMessage,
      TextView hiveDefaultPopupDialogSubButton,
      TextView hiveDefaultPopupDialogTimer,
      LinearLayout hiveDefaultPopupDialogTimerArea,
      HiveTextView hiveDefaultPopupDialogTitle,
      LinearLayout hiveDefaultPopupScrollContentLinear,
      MaxHeightScrollView hiveDefaultPopupScrollView,
      Space hiveDefaultPopupTopMargin, ConstraintLayout popupButtonAreaLayout,
      FrameLayout popupButtonMainButton, Space popupButtonSpace,
      FrameLayout popupButtonSubButton, ConstraintLayout popupLayout) {
    this.rootView = rootView;
    this.hiveDefaultPopupBottomMargin = hiveDefaultPopupBottomMargin;
    this.hiveDefaultPopupDialogClose = hiveDefaultPopupDialogClose;
    this.hiveDefaultPopupDialogMainButton = hiveDefaultPopupDialogMainButton;
    this.hiveDefaultPopupDialogMessage = hiveDefaultPopupDialogMessage;
    this.hiveDefaultPopupDialogSubButton = hiveDefaultPopupDialogSubButton;
    this.hiveDefaultPopupDialogTimer = hiveDefaultPopupDialogTimer;
    this.hiveDefaultPopupDialogTimerArea = hiveDefaultPopupDialogTimerArea;
    this.hiveDefaultPopupDialogTitle = hiveDefaultPopupDialogTitle;
    this.hiveDefaultPopupScrollContentLinear = hiveDefaultPopupScrollContentLinear;
    this.hiveDefaultPopupScrollView = hiveDefaultPopupScrollView;
    this.hiveDefaultPopupTopMargin = hiveDefaultPopupTopMargin;
    this.popupButtonAreaLayout = popupButtonAreaLayout;
    this.popupButtonMainButton = popupButtonMainButton;
    this.popupButtonSpace = popupButtonSpace;
    this.popupButtonSubButton = popupButtonSubButton;
    this.popupLayout = popupLayout;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout and returns the same object that
   * bind received.
   */
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent, so Android does not give the root layout params from its XML
   * layout attributes; the caller supplies them when adding the root to a container.
   */
  public static HiveDefaultPopupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached and attaches afterwards with addView, so parent is used only to build
   * the root's layout params. When attachToParent is true, parent must be non-null or the addView
   * call throws.
   */
  public static HiveDefaultPopupBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hive_default_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both the detached and the attached paths end here, so a layout missing a required view fails
    // at this call with bind's exception.
    return bind(root);
  }

  /**
   * Searches rootView and its descendants with findViewById and returns a binding only when all
   * sixteen IDs resolve; the first null lookup stops the search. rootView must also be a
   * ConstraintLayout, because it is cast only after every lookup has succeeded.
   */
  public static HiveDefaultPopupBinding bind(View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup failed.
    int id;
    // Every break jumps past the return to the throw below; the return is the only normal exit.
    missingId: {
      // Setting id before each lookup is what lets the error name the exact view. Assigning it
      // after findViewById would report the previous ID instead.
      id = R.id.hive_default_popup_bottom_margin;
      Space hiveDefaultPopupBottomMargin = rootView.findViewById(id);
      if (hiveDefaultPopupBottomMargin == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_dialog_close;
      HiveAnimationButton hiveDefaultPopupDialogClose = rootView.findViewById(id);
      if (hiveDefaultPopupDialogClose == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_dialog_main_button;
      TextView hiveDefaultPopupDialogMainButton = rootView.findViewById(id);
      if (hiveDefaultPopupDialogMainButton == null) {
        break missingId;
      }

      // Lookups run in field order. If both the message and the title are missing, this check
      // fails first, and the error names hive_default_popup_dialog_message, not the title.
      id = R.id.hive_default_popup_dialog_message;
      TextView hiveDefaultPopupDialogMessage = rootView.findViewById(id);
      if (hiveDefaultPopupDialogMessage == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_dialog_sub_button;
      TextView hiveDefaultPopupDialogSubButton = rootView.findViewById(id);
      if (hiveDefaultPopupDialogSubButton == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_dialog_timer;
      TextView hiveDefaultPopupDialogTimer = rootView.findViewById(id);
      if (hiveDefaultPopupDialogTimer == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_dialog_timer_area;
      LinearLayout hiveDefaultPopupDialogTimerArea = rootView.findViewById(id);
      if (hiveDefaultPopupDialogTimerArea == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_dialog_title;
      HiveTextView hiveDefaultPopupDialogTitle = rootView.findViewById(id);
      if (hiveDefaultPopupDialogTitle == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_scroll_content_linear;
      LinearLayout hiveDefaultPopupScrollContentLinear = rootView.findViewById(id);
      if (hiveDefaultPopupScrollContentLinear == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_scroll_view;
      MaxHeightScrollView hiveDefaultPopupScrollView = rootView.findViewById(id);
      if (hiveDefaultPopupScrollView == null) {
        break missingId;
      }

      id = R.id.hive_default_popup_top_margin;
      Space hiveDefaultPopupTopMargin = rootView.findViewById(id);
      if (hiveDefaultPopupTopMargin == null) {
        break missingId;
      }

      id = R.id.popup_button_area_layout;
      ConstraintLayout popupButtonAreaLayout = rootView.findViewById(id);
      if (popupButtonAreaLayout == null) {
        break missingId;
      }

      id = R.id.popup_button_main_button;
      FrameLayout popupButtonMainButton = rootView.findViewById(id);
      if (popupButtonMainButton == null) {
        break missingId;
      }

      id = R.id.popup_button_space;
      Space popupButtonSpace = rootView.findViewById(id);
      if (popupButtonSpace == null) {
        break missingId;
      }

      id = R.id.popup_button_sub_button;
      FrameLayout popupButtonSubButton = rootView.findViewById(id);
      if (popupButtonSubButton == null) {
        break missingId;
      }

      // This ID is camelCase, unlike its neighbours, and the R.id constant must keep that exact
      // spelling for the lookup to compile.
      id = R.id.popupLayout;
      ConstraintLayout popupLayout = rootView.findViewById(id);
      if (popupLayout == null) {
        break missingId;
      }

      // Runs only after all sixteen lookups succeed. A root that is not a ConstraintLayout throws
      // ClassCastException here, not the missing-view error.
      return new HiveDefaultPopupBinding((ConstraintLayout) rootView, hiveDefaultPopupBottomMargin,
          hiveDefaultPopupDialogClose, hiveDefaultPopupDialogMainButton,
          hiveDefaultPopupDialogMessage, hiveDefaultPopupDialogSubButton,
          hiveDefaultPopupDialogTimer, hiveDefaultPopupDialogTimerArea, hiveDefaultPopupDialogTitle,
          hiveDefaultPopupScrollContentLinear, hiveDefaultPopupScrollView, hiveDefaultPopupTopMargin,
          popupButtonAreaLayout, popupButtonMainButton, popupButtonSpace, popupButtonSubButton,
          popupLayout);
    }
    // getResourceName turns the int ID into its package:type/entry form, for example a name ending
    // in id/popup_button_space, so the message names the view rather than a raw number. The local
    // variable may share the label's name because labels have their own namespace in Java.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so callers must catch that type to
    // handle a mismatched layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
