/*
 * Binds a screen that offers a feature with an enable and a disable button, plus a title, a
 * description, an image and the layout that holds the buttons. bind resolves the six children in
 * declaration order and gives up at the first missing one, reporting its resource name. The
 * constructor only copies the found views into final fields, and getRoot returns the root that was
 * passed to bind.
 */
package app.viewbinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class EnableFeatureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton disableFeatureButton;

  @NonNull
  public final GPSaugeButton enableFeatureButton;

  @NonNull
  public final TextView enableLocationDescription;

  @NonNull
  public final ImageView enableLocationImage;

  @NonNull
  public final TextView enableLocationTitle;

  @NonNull
  public final LinearLayout buttonLayout;

  /**
   * Reachable only from bind, so every field is set to a view that was actually found.
   */
  private EnableFeatureBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton disableFeatureButton, @NonNull GPSaugeButton enableFeatureButton,
      @NonNull TextView enableLocationDescription, @NonNull ImageView enableLocationImage,
      @NonNull TextView enableLocationTitle, @NonNull LinearLayout buttonLayout) {
    this.rootView = rootView;
    this.disableFeatureButton = disableFeatureButton;
    this.enableFeatureButton = enableFeatureButton;
    this.enableLocationDescription = enableLocationDescription;
    this.enableLocationImage = enableLocationImage;
    this.enableLocationTitle = enableLocationTitle;
    this.buttonLayout = buttonLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Throws NullPointerException if any of the six children is absent. A root that is not a
   * ConstraintLayout passes the lookups and then fails on the cast.
   */
  @NonNull
  public static EnableFeatureBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block skips the return and falls through to the error path, with id left
    // at the failed lookup.
    missingId: {
      id = R.id.disableFeatureButton;
      GPSaugeButton disableFeatureButton = ViewBindings.findChildViewById(rootView, id);
      if (disableFeatureButton == null) {
        break missingId;
      }

      id = R.id.enableFeatureButton;
      GPSaugeButton enableFeatureButton = ViewBindings.findChildViewById(rootView, id);
      if (enableFeatureButton == null) {
        break missingId;
      }

      id = R.id.enableLocationDescriptionTextView;
      TextView enableLocationDescription = ViewBindings.findChildViewById(rootView, id);
      if (enableLocationDescription == null) {
        break missingId;
      }

      id = R.id.enableLocationImageView;
      ImageView enableLocationImage = ViewBindings.findChildViewById(rootView, id);
      if (enableLocationImage == null) {
        break missingId;
      }

      id = R.id.enableLocationTitle;
      TextView enableLocationTitle = ViewBindings.findChildViewById(rootView, id);
      if (enableLocationTitle == null) {
        break missingId;
      }

      // The field name buttonLayout maps to the resource id linearLayout2, so renaming either side
      // must keep this lookup in step.
      id = R.id.linearLayout2;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      // Runs only after all six views were found.
      return new EnableFeatureBinding((ConstraintLayout) rootView, disableFeatureButton,
          enableFeatureButton, enableLocationDescription, enableLocationImage,
          enableLocationTitle, buttonLayout);
    }
    // If both buttons exist but enableLocationDescriptionTextView does not, id still holds that
    // id, and the exception message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
