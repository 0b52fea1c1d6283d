/*
 * Binds the ten required views of the hive_device_management_a2_collection_personal_information
 * layout to typed, non-null fields under a ConstraintLayout root. The inflate overloads create the
 * tree and pass its root to bind. bind resolves each ID in a fixed order, constructs the binding
 * when every ID is found, and otherwise throws, naming the first missing ID. Besides TextViews,
 * the bound views include two AppCompatImageViews, two inner ConstraintLayouts and a
 * NestedScrollView.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.galvivo.ui.R;

/**
 * This class holds all of the {@link View}s inside `@layout/hive_device_management_a2_collection_personal_information.xml`.
 */
public final class HiveDeviceManagementA2CollectionPersonalInformationBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it by casting the root it received to ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  public final TextView hiveDeviceManagementActiveButton;

  /**
   * Typed as AppCompatImageView, so the btn_check ID must sit on such a view or a subclass.
   * Otherwise the typed assignment in bind throws ClassCastException.
   */
  public final AppCompatImageView hiveDeviceManagementBtnCheck;

  public final AppCompatImageView hiveDeviceManagementBtnMore;

  public final TextView hiveDeviceManagementCancelButton;

  public final ConstraintLayout hiveDeviceManagementCheckLayout;

  public final TextView hiveDeviceManagementContent;

  /**
   * The NestedScrollView type constrains the layout in the same way: the content_layout ID must
   * belong to a NestedScrollView or a subclass.
   */
  public final NestedScrollView hiveDeviceManagementContentLayout;

  public final ConstraintLayout hiveDeviceManagementMain;

  public final TextView hiveDeviceManagementSubTitle;

  public final TextView hiveDeviceManagementTitle;

  /**
   * Private, so only bind constructs instances. Types repeat in the parameter list (TextView,
   * AppCompatImageView twice, ConstraintLayout twice), so argument order must match exactly or
   * fields silently cross.
   */
  private HiveDeviceManagementA2CollectionPersonalInformationBinding(
      ConstraintLayout rootView,
      TextView hiveDeviceManagementActiveButton,
      AppCompatImageView hiveDeviceManagementBtnCheck,
      AppCompatImageView hiveDeviceManagementBtnMore,
      TextView hiveDeviceManagementCancelButton,
      ConstraintLayout hiveDeviceManagementCheckLayout,
      TextView hiveDeviceManagementContent,
      NestedScrollView hiveDeviceManagementContentLayout,
      ConstraintLayout hiveDeviceManagementMain,
      TextView hiveDeviceManagementSubTitle, TextView hiveDeviceManagementTitle) {
    this.rootView = rootView;
    this.hiveDeviceManagementActiveButton = hiveDeviceManagementActiveButton;
    this.hiveDeviceManagementBtnCheck = hiveDeviceManagementBtnCheck;
    this.hiveDeviceManagementBtnMore = hiveDeviceManagementBtnMore;
    this.hiveDeviceManagementCancelButton = hiveDeviceManagementCancelButton;
    this.hiveDeviceManagementCheckLayout = hiveDeviceManagementCheckLayout;
    this.hiveDeviceManagementContent = hiveDeviceManagementContent;
    this.hiveDeviceManagementContentLayout = hiveDeviceManagementContentLayout;
    this.hiveDeviceManagementMain = hiveDeviceManagementMain;
    this.hiveDeviceManagementSubTitle = hiveDeviceManagementSubTitle;
    this.hiveDeviceManagementTitle = hiveDeviceManagementTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static HiveDeviceManagementA2CollectionPersonalInformationBinding inflate(
      LayoutInflater inflater) {
    // A null parent means the root gets no layout params from its XML; the caller sets them when
    // adding the root to a container.
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached and then calls addView when attachToParent is true; in that case
   * parent must be non-null.
   */
  public static HiveDeviceManagementA2CollectionPersonalInformationBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hive_device_management_a2_collection_personal_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first ID whose findViewById returns null. Each lookup also checks the view's
   * runtime type through the declared local type.
   */
  public static HiveDeviceManagementA2CollectionPersonalInformationBinding bind(
      View rootView) {
    // Holds the most recently attempted ID, which after a break is the one that was not found.
    int id;
    // Every break skips the return and reaches the throw after this block.
    missingId: {
      id = R.id.hive_device_management_active_button;
      TextView hiveDeviceManagementActiveButton = rootView.findViewById(id);
      if (hiveDeviceManagementActiveButton == null) {
        break missingId;
      }

      id = R.id.hive_device_management_btn_check;
      AppCompatImageView hiveDeviceManagementBtnCheck = rootView.findViewById(id);
      if (hiveDeviceManagementBtnCheck == null) {
        break missingId;
      }

      // Shares its type with btn_check, so exchanging these two IDs would compile and bind each
      // field to the other image view.
      id = R.id.hive_device_management_btn_more;
      AppCompatImageView hiveDeviceManagementBtnMore = rootView.findViewById(id);
      if (hiveDeviceManagementBtnMore == null) {
        break missingId;
      }

      id = R.id.hive_device_management_cancel_button;
      TextView hiveDeviceManagementCancelButton = rootView.findViewById(id);
      if (hiveDeviceManagementCancelButton == null) {
        break missingId;
      }

      // check_layout is looked up before content_layout, so a layout missing both reports
      // hive_device_management_check_layout.
      id = R.id.hive_device_management_check_layout;
      ConstraintLayout hiveDeviceManagementCheckLayout = rootView.findViewById(id);
      if (hiveDeviceManagementCheckLayout == null) {
        break missingId;
      }

      id = R.id.hive_device_management_content;
      TextView hiveDeviceManagementContent = rootView.findViewById(id);
      if (hiveDeviceManagementContent == null) {
        break missingId;
      }

      id = R.id.hive_device_management_content_layout;
      NestedScrollView hiveDeviceManagementContentLayout = rootView.findViewById(id);
      if (hiveDeviceManagementContentLayout == null) {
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

      // Runs only after all ten lookups succeed; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new HiveDeviceManagementA2CollectionPersonalInformationBinding(
          (ConstraintLayout) rootView, hiveDeviceManagementActiveButton,
          hiveDeviceManagementBtnCheck, hiveDeviceManagementBtnMore,
          hiveDeviceManagementCancelButton, hiveDeviceManagementCheckLayout,
          hiveDeviceManagementContent, hiveDeviceManagementContentLayout,
          hiveDeviceManagementMain, hiveDeviceManagementSubTitle, hiveDeviceManagementTitle);
    }
    // Builds the message from the resource name of the failing ID, for example one ending in
    // id/hive_device_management_title, rather than from its int value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
