/*
 * Binds the enable-location screen: one GPSaugeButton and one description text inside a
 * ConstraintLayout root. The owner inflates the layout and calls bind. bind returns a complete
 * binding or throws, naming the first child it could not find.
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

public final class FragmentEnableLocationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton enableLocationButton;

  /**
   * Filled from R.id.enableLocationDescriptionTextView, so the field name and the layout id
   * differ. Renaming either side means editing the lookup in bind.
   */
  @NonNull
  public final TextView enableLocationDescription;

  private FragmentEnableLocationBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton enableLocationButton,
      @NonNull TextView enableLocationDescription) {
    this.rootView = rootView;
    this.enableLocationButton = enableLocationButton;
    this.enableLocationDescription = enableLocationDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEnableLocationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.enableLocationButton;
      GPSaugeButton enableLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (enableLocationButton == null) {
        break missingId;
      }

      id = R.id.enableLocationDescriptionTextView;
      TextView enableLocationDescription = ViewBindings.findChildViewById(rootView, id);
      if (enableLocationDescription == null) {
        break missingId;
      }

      // The unchecked cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentEnableLocationBinding((ConstraintLayout) rootView, enableLocationButton, enableLocationDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
