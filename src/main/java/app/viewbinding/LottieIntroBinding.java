/*
 * Binds an intro page that shows an animation above a title, a description and a next button. bind
 * looks up the four children in a fixed order and throws on the first one it cannot find. The
 * private constructor then stores them, and getRoot returns the root view that bind was given.
 */
package app.viewbinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class LottieIntroBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final GPSaugeButton nextButton;

  @NonNull
  public final TextView titleText;

  private LottieIntroBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationView, @NonNull TextView descriptionText,
      @NonNull GPSaugeButton nextButton, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.animationView = animationView;
    this.descriptionText = descriptionText;
    this.nextButton = nextButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Fails with NullPointerException for a missing child, and with ClassCastException if the root
   * is not a ConstraintLayout.
   */
  @NonNull
  public static LottieIntroBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The animation view is looked up first, so it is the one reported when a layout lacks
      // several of these ids.
      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.nextButton;
      GPSaugeButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Only reached once all four children were found.
      return new LottieIntroBinding((ConstraintLayout) rootView, animationView, descriptionText,
          nextButton, titleText);
    }
    // For example, if only nextButton is absent, id equals R.id.nextButton here and the message
    // carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
