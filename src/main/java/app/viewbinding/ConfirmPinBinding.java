/*
 * Gives typed access to the ten widgets of a screen with a name input, a PIN input, a confirm
 * button and a loading bar, taken from a view tree that has already been inflated. The static bind
 * method looks up each child by resource id in a fixed order and stops at the first one it cannot
 * find. Only when every lookup succeeds does it call the private constructor, which stores the
 * views in final fields. getRoot returns the same object that bind received.
 */
package app.viewbinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.LoadingProgressBarView_;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class ConfirmPinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton confirmButton;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText pinInput;

  @NonNull
  public final LoadingProgressBarView_ loadingBar;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final TextInputLayout pinInputLayout;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ConfirmPinBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton confirmButton, @NonNull ConstraintLayout contentLayout,
      @NonNull TextView descriptionText, @NonNull ImageView imageView,
      @NonNull TextInputEditText nameInput, @NonNull TextInputEditText pinInput,
      @NonNull LoadingProgressBarView_ loadingBar, @NonNull TextInputLayout nameInputLayout,
      @NonNull TextInputLayout pinInputLayout, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.contentLayout = contentLayout;
    this.descriptionText = descriptionText;
    this.imageView = imageView;
    this.nameInput = nameInput;
    this.pinInput = pinInput;
    this.loadingBar = loadingBar;
    this.nameInputLayout = nameInputLayout;
    this.pinInputLayout = pinInputLayout;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Requires rootView to be the root of this layout: it throws NullPointerException for the first
   * missing child, and ClassCastException at the end if the root is not a ConstraintLayout.
   */
  @NonNull
  public static ConfirmPinBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it still names the view that was missing.
    int id;
    missingId: {
      id = R.id.confirmButton;
      // findChildViewById searches below rootView; if rootView is not a ViewGroup, this first
      // lookup fails and the error names the confirm button.
      GPSaugeButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = com.airbnb.lottie.R.id.content;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.input_name;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.input_pin;
      TextInputEditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.loading_bar;
      LoadingProgressBarView_ loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameInputLayout == null) {
        break missingId;
      }

      id = R.id.textInputLayout2;
      TextInputLayout pinInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinInputLayout == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null.
      return new ConfirmPinBinding((ConstraintLayout) rootView, confirmButton, contentLayout,
          descriptionText, imageView, nameInput, pinInput, loadingBar, nameInputLayout,
          pinInputLayout, titleText);
    }
    // For example, if the button, content layout and description are found but the image is not,
    // id still equals R.id.imageView, and getResourceName turns it into a package:type/entry
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
