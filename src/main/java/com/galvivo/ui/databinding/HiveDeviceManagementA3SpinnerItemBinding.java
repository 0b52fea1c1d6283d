/*
 * Wraps a layout whose root is a single TextView, so the binding holds that one view twice, as
 * rootView and as hiveDeviceManagementSpinnerItem. Unlike ID-based bindings, bind does no lookups;
 * it only checks for null and casts.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.galvivo.ui.R;

/**
 * This class holds all of the {@link View}s inside `@layout/hive_device_management_a3_spinner_item.xml`.
 */
public final class HiveDeviceManagementA3SpinnerItemBinding implements ViewBinding {
  private final TextView rootView;

  /**
   * The same object as rootView, not a child found by ID.
   */
  public final TextView hiveDeviceManagementSpinnerItem;

  private HiveDeviceManagementA3SpinnerItemBinding(TextView rootView,
      TextView hiveDeviceManagementSpinnerItem) {
    this.rootView = rootView;
    this.hiveDeviceManagementSpinnerItem = hiveDeviceManagementSpinnerItem;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  public static HiveDeviceManagementA3SpinnerItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static HiveDeviceManagementA3SpinnerItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hive_device_management_a3_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static HiveDeviceManagementA3SpinnerItemBinding bind(View rootView) {
    // An explicit check is needed because no findViewById call would fail first. A null argument
    // throws NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is not a TextView.
    TextView hiveDeviceManagementSpinnerItem = (TextView) rootView;

    return new HiveDeviceManagementA3SpinnerItemBinding((TextView) rootView,
        hiveDeviceManagementSpinnerItem);
  }
}
