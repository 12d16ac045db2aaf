/*
 * Binds a location-permission prompt made of a grant button, a title, a description and an image.
 * bind looks up the four children in a fixed order, beginning with the button. At the first id
 * that is not found it stops and throws, so later views are never looked up. Otherwise the private
 * constructor keeps the views in final fields, and getRoot returns the same root view.
 */
package app.viewbinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class LocationPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton grantLocationPermissionButton;

  @NonNull
  public final TextView locationPermissionDescription;

  @NonNull
  public final ImageView locationPermissionImage;

  @NonNull
  public final TextView locationPermissionTitle;

  private LocationPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton grantLocationPermissionButton,
      @NonNull TextView locationPermissionDescription,
      @NonNull ImageView locationPermissionImage,
      @NonNull TextView locationPermissionTitle) {
    this.rootView = rootView;
    this.grantLocationPermissionButton = grantLocationPermissionButton;
    this.locationPermissionDescription = locationPermissionDescription;
    this.locationPermissionImage = locationPermissionImage;
    this.locationPermissionTitle = locationPermissionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be this layout's ConstraintLayout root. A missing child gives
   * NullPointerException; a root of any other type gives ClassCastException after the lookups.
   */
  @NonNull
  public static LocationPermissionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so if several views are missing, the button's id is the one the error
      // reports.
      id = R.id.grantLocationPermissionButton;
      GPSaugeButton grantLocationPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (grantLocationPermissionButton == null) {
        break missingId;
      }

      id = R.id.locationPermissionDescriptionTextView;
      TextView locationPermissionDescription = ViewBindings.findChildViewById(rootView, id);
      if (locationPermissionDescription == null) {
        break missingId;
      }

      id = R.id.locationPermissionImageView;
      ImageView locationPermissionImage = ViewBindings.findChildViewById(rootView, id);
      if (locationPermissionImage == null) {
        break missingId;
      }

      id = R.id.locationPermissionTitleTextView;
      TextView locationPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (locationPermissionTitle == null) {
        break missingId;
      }

      // All four lookups returned non-null by this point.
      return new LocationPermissionBinding((ConstraintLayout) rootView,
          grantLocationPermissionButton, locationPermissionDescription, locationPermissionImage,
          locationPermissionTitle);
    }
    // id keeps the value of the lookup that broke out, so the message names exactly that view; for
    // example, a missing title gives its resource name here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
