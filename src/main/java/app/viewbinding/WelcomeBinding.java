/*
 * Binds the welcome screen's ConstraintLayout root to its description text, image, next button and
 * title text. There is no inflate, so it works only on a view the caller has already inflated, and
 * bind resolves all four children or throws.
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

public final class WelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView welcomeDescription;

  @NonNull
  public final ImageView welcomeImageView;

  /**
   * Typed as the app's custom button class, so the view with this ID must be that class or a
   * subclass for bind to succeed.
   */
  @NonNull
  public final GPSaugeButton welcomeNextButton;

  @NonNull
  public final TextView welcomeTitleTextView;

  private WelcomeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView welcomeDescription,
      @NonNull ImageView welcomeImageView, @NonNull GPSaugeButton welcomeNextButton,
      @NonNull TextView welcomeTitleTextView) {
    this.rootView = rootView;
    this.welcomeDescription = welcomeDescription;
    this.welcomeImageView = welcomeImageView;
    this.welcomeNextButton = welcomeNextButton;
    this.welcomeTitleTextView = welcomeTitleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order description, image, button, title. If the image is missing, id
    // still holds R.id.welcomeImageView at the break, the error names it, and the button and title
    // are never searched.
    missingId: {
      id = R.id.welcomeDescription;
      TextView welcomeDescription = ViewBindings.findChildViewById(rootView, id);
      if (welcomeDescription == null) {
        break missingId;
      }

      id = R.id.welcomeImageView;
      ImageView welcomeImageView = ViewBindings.findChildViewById(rootView, id);
      if (welcomeImageView == null) {
        break missingId;
      }

      id = R.id.welcomeNextButton;
      GPSaugeButton welcomeNextButton = ViewBindings.findChildViewById(rootView, id);
      if (welcomeNextButton == null) {
        break missingId;
      }

      id = R.id.welcomeTitleTextView;
      TextView welcomeTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitleTextView == null) {
        break missingId;
      }

      // The root cast requires the welcome layout's top element to be a ConstraintLayout.
      return new WelcomeBinding((ConstraintLayout) rootView, welcomeDescription, welcomeImageView,
          welcomeNextButton, welcomeTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
