/*
 * Binds the select-device layout, which has a device ID text, a device image and a device name
 * text under a ConstraintLayout root. Callers get an instance from inflate or bind. bind resolves
 * the three children in order and returns only when all of them exist.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.draritra.gpsaugemobile.R;

public final class SelectDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView deviceIdView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView deviceNameView;

  private SelectDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView deviceIdView, @NonNull ImageView deviceImageView,
      @NonNull TextView deviceNameView) {
    this.rootView = rootView;
    this.deviceIdView = deviceIdView;
    this.deviceImageView = deviceImageView;
    this.deviceNameView = deviceNameView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so the returned view is its own root, then added to parent
    // by hand if requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_select_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.deviceIdView;
      TextView deviceIdView = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.deviceNameView;
      TextView deviceNameView = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameView == null) {
        break missingId;
      }

      return new SelectDeviceBinding((ConstraintLayout) rootView, deviceIdView, deviceImageView,
          deviceNameView);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so a missing
    // deviceImageView gives a message ending in id/deviceImageView instead of a bare integer. The
    // exception ends binding and no partial object is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
