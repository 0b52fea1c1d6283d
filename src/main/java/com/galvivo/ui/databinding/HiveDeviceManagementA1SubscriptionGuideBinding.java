/*
 * Binds the six required views of the hive_device_management_a1_subscription_guide layout to
 * typed, non-null fields under a ConstraintLayout root. Both inflate overloads build the tree from
 * that layout and pass its root to bind. bind checks each ID in a fixed order and then either
 * constructs the binding through the private constructor or throws, naming the first missing ID.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvivo.ui.R;

/**
 * This class holds all of the {@link View}s inside `@layout/hive_device_management_a1_subscription_guide.xml`.
 */
public final class HiveDeviceManagementA1SubscriptionGuideBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it by casting the root it received to ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  public final TextView hiveDeviceManagementActiveButton;

  public final TextView hiveDeviceManagementCancelButton;

  public final TextView hiveDeviceManagementContent;

  /**
   * A separate lookup from rootView: findViewById also matches the view it is called on, so this
   * can resolve to the root itself or to a descendant, depending on where the layout places the
   * ID.
   */
  public final ConstraintLayout hiveDeviceManagementMain;

  public final TextView hiveDeviceManagementSubTitle;

  public final TextView hiveDeviceManagementTitle;

  /**
   * Private; the argument order matters because five of the six views are TextViews, so swapping
   * two arguments would compile but cross the fields.
   */
  private HiveDeviceManagementA1SubscriptionGuideBinding(ConstraintLayout rootView,
      TextView hiveDeviceManagementActiveButton,
      TextView hiveDeviceManagementCancelButton,
      TextView hiveDeviceManagementContent,
      ConstraintLayout hiveDeviceManagementMain,
      TextView hiveDeviceManagementSubTitle, TextView hiveDeviceManagementTitle) {
    this.rootView = rootView;
    this.hiveDeviceManagementActiveButton = hiveDeviceManagementActiveButton;
    this.hiveDeviceManagementCancelButton = hiveDeviceManagementCancelButton;
    this.hiveDeviceManagementContent = hiveDeviceManagementContent;
    this.hiveDeviceManagementMain = hiveDeviceManagementMain;
    this.hiveDeviceManagementSubTitle = hiveDeviceManagementSubTitle;
    this.hiveDeviceManagementTitle = hiveDeviceManagementTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static HiveDeviceManagementA1SubscriptionGuideBinding inflate(
      LayoutInflater inflater) {
    // A null parent means the root gets no layout params from its XML, so the caller sets them
    // when adding it.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and attaches with addView only when asked, so parent is used for layout
   * params. parent must be non-null whenever attachToParent is true.
   */
  public static HiveDeviceManagementA1SubscriptionGuideBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hive_device_management_a1_subscription_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the IDs in the order below and stops at the first null. For example, if both the cancel
   * button and the title are missing, the error names hive_device_management_cancel_button.
   */
  public static HiveDeviceManagementA1SubscriptionGuideBinding bind(View rootView) {
    // Assigned before each lookup, so after a break it still holds the ID that failed.
    int id;
    missingId: {
      id = R.id.hive_device_management_active_button;
      TextView hiveDeviceManagementActiveButton = rootView.findViewById(id);
      if (hiveDeviceManagementActiveButton == null) {
        break missingId;
      }

      id = R.id.hive_device_management_cancel_button;
      TextView hiveDeviceManagementCancelButton = rootView.findViewById(id);
      if (hiveDeviceManagementCancelButton == null) {
        break missingId;
      }

      id = R.id.hive_device_management_content;
      TextView hiveDeviceManagementContent = rootView.findViewById(id);
      if (hiveDeviceManagementContent == null) {
        break missingId;
      }

      id = R.id.hive_device_management_main;
      ConstraintLayout hiveDeviceManagementMain = rootView.findViewById(id);
      if (hiveDeviceManagementMain == null) {
        break missingId;
      }

      id = R.id.hive_device_management_sub_title;
      TextView hiveDeviceManagementSubTitle = rootView.findViewById(id);
      if (hiveDeviceManagementSubTitle == null) {
        break missingId;
      }

      id = R.id.hive_device_management_title;
      TextView hiveDeviceManagementTitle = rootView.findViewById(id);
      if (hiveDeviceManagementTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. The ConstraintLayout cast can still throw
      // ClassCastException if the tree has a different root type.
      return new HiveDeviceManagementA1SubscriptionGuideBinding((ConstraintLayout) rootView,
          hiveDeviceManagementActiveButton, hiveDeviceManagementCancelButton,
          hiveDeviceManagementContent, hiveDeviceManagementMain, hiveDeviceManagementSubTitle,
          hiveDeviceManagementTitle);
    }
    // Converts the int ID to its resource name so that the thrown NullPointerException identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
