/*
 * Wraps the Bluetooth permission layout: a description text and two GPSaugeButtons under a
 * ConstraintLayout. There is no inflate, so the owner inflates the layout and passes the root to
 * bind. bind resolves every child, or throws before any binding exists.
 */
package app.viewbinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class BluetoothPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final GPSaugeButton disableButton;

  @NonNull
  public final GPSaugeButton grantPermissionButton;

  private BluetoothPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionText,
      @NonNull GPSaugeButton disableButton,
      @NonNull GPSaugeButton grantPermissionButton) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.disableButton = disableButton;
    this.grantPermissionButton = grantPermissionButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothPermissionBinding bind(@NonNull View rootView) {
    int id;
    // All three ids are required. The labeled block jumps to the shared throw as soon as one
    // search returns null, without trying the remaining ids.
    missingId: {
      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.disableButton;
      GPSaugeButton disableButton = ViewBindings.findChildViewById(rootView, id);
      if (disableButton == null) {
        break missingId;
      }

      id = R.id.grantPermissionButton;
      GPSaugeButton grantPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (grantPermissionButton == null) {
        break missingId;
      }

      return new BluetoothPermissionBinding((ConstraintLayout) rootView, descriptionText, disableButton, grantPermissionButton);
    }
    // getResourceName turns the failing int id into its package:id/name form, so the message
    // points at the exact layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
