/*
 * Maps the enable-Bluetooth screen into typed fields: a description text plus enable and disable
 * GPSaugeButtons under a ConstraintLayout. bind takes an already inflated tree and fills all
 * fields at once, so a caller never sees a partly bound screen.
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

public final class FragmentEnableBluetoothBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bluetoothDescription;

  /**
   * Kept apart from enableBluetoothButton so each button can get its own listener.
   */
  @NonNull
  public final GPSaugeButton disableBluetoothButton;

  @NonNull
  public final GPSaugeButton enableBluetoothButton;

  private FragmentEnableBluetoothBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView bluetoothDescription,
      @NonNull GPSaugeButton disableBluetoothButton,
      @NonNull GPSaugeButton enableBluetoothButton) {
    this.rootView = rootView;
    this.bluetoothDescription = bluetoothDescription;
    this.disableBluetoothButton = disableBluetoothButton;
    this.enableBluetoothButton = enableBluetoothButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEnableBluetoothBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches beneath the root, not the root itself. A null
      // result sends control straight to the shared throw.
      id = R.id.bluetoothDescription;
      TextView bluetoothDescription = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothDescription == null) {
        break missingId;
      }

      id = R.id.disableBluetoothButton;
      GPSaugeButton disableBluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (disableBluetoothButton == null) {
        break missingId;
      }

      id = R.id.enableBluetoothButton;
      GPSaugeButton enableBluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (enableBluetoothButton == null) {
        break missingId;
      }

      return new FragmentEnableBluetoothBinding((ConstraintLayout) rootView, bluetoothDescription, disableBluetoothButton, enableBluetoothButton);
    }
    // For example, a layout lacking enableBluetoothButton fails only after the two earlier lookups
    // succeed, and the message carries that button's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
