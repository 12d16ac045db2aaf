/*
 * Gives typed access to the battery optimization layout's two GPSaugeButtons under a
 * ConstraintLayout root. The only entry is bind, which works on a tree inflated elsewhere. It
 * either returns a binding with both buttons found or throws.
 */
package app.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class BatteryOptimizationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton requestIgnoreButton;

  @NonNull
  public final GPSaugeButton showDialogButton;

  private BatteryOptimizationBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton requestIgnoreButton,
      @NonNull GPSaugeButton showDialogButton) {
    this.rootView = rootView;
    this.requestIgnoreButton = requestIgnoreButton;
    this.showDialogButton = showDialogButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BatteryOptimizationBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. The first absent id breaks out of the block, and its resource
    // name goes into the exception message.
    missingId: {
      id = R.id.requestIgnoreButton;
      GPSaugeButton requestIgnoreButton = ViewBindings.findChildViewById(rootView, id);
      if (requestIgnoreButton == null) {
        break missingId;
      }

      id = R.id.showDialogButton;
      GPSaugeButton showDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (showDialogButton == null) {
        break missingId;
      }

      // Binding a tree whose root is not a ConstraintLayout fails here with ClassCastException,
      // not with the missing-view error.
      return new BatteryOptimizationBinding((ConstraintLayout) rootView, requestIgnoreButton, showDialogButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
