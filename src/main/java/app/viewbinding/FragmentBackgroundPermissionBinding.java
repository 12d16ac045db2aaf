/*
 * Exposes the background-location permission screen: a title, a description and two
 * GPSaugeButtons, one to grant background access and one for limited access. Callers inflate the
 * layout elsewhere and call bind on its root. Every reference is final, so a new view tree needs a
 * new bind call and a new binding object.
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

public final class FragmentBackgroundPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton grantBackgroundButton;

  @NonNull
  public final GPSaugeButton limitedAccessButton;

  @NonNull
  public final TextView permissionDescription;

  @NonNull
  public final TextView permissionTitle;

  private FragmentBackgroundPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton grantBackgroundButton,
      @NonNull GPSaugeButton limitedAccessButton,
      @NonNull TextView permissionDescription,
      @NonNull TextView permissionTitle) {
    this.rootView = rootView;
    this.grantBackgroundButton = grantBackgroundButton;
    this.limitedAccessButton = limitedAccessButton;
    this.permissionDescription = permissionDescription;
    this.permissionTitle = permissionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackgroundPermissionBinding bind(@NonNull View rootView) {
    int id;
    // Four required lookups run here. id always holds the id of the last search tried, so when one
    // fails the throw reports exactly that view, not the first or last in the list.
    missingId: {
      id = R.id.grantBackgroundButton;
      GPSaugeButton grantBackgroundButton = ViewBindings.findChildViewById(rootView, id);
      if (grantBackgroundButton == null) {
        break missingId;
      }

      id = R.id.limitedAccessButton;
      GPSaugeButton limitedAccessButton = ViewBindings.findChildViewById(rootView, id);
      if (limitedAccessButton == null) {
        break missingId;
      }

      id = R.id.permissionDescription;
      TextView permissionDescription = ViewBindings.findChildViewById(rootView, id);
      if (permissionDescription == null) {
        break missingId;
      }

      id = R.id.permissionTitle;
      TextView permissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (permissionTitle == null) {
        break missingId;
      }

      // Only reached after all four searches succeeded, so no field of the binding can be null.
      // The cast assumes the layout's top element is a ConstraintLayout.
      return new FragmentBackgroundPermissionBinding((ConstraintLayout) rootView, grantBackgroundButton, limitedAccessButton, permissionDescription, permissionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
