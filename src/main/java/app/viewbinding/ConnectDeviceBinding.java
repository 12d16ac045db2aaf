/*
 * Holds typed references into the connect-device screen: a Lottie animation, a title, a message
 * and a plain overlay view, all under one ConstraintLayout. The constructor is private, so bind is
 * the only way to get an instance. It resolves the views from an existing tree in a fixed order.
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

/**
 * Binding for fragment_connect_device (ConstraintLayout root). Every field is non-null once bind
 * returns.
 */
public final class ConnectDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animation;

  @NonNull
  public final TextView message;

  /**
   * Typed only as View, so just the plain View methods, such as visibility or click listeners, are
   * available without a cast.
   */
  @NonNull
  public final View overlay;

  @NonNull
  public final TextView title;

  private ConnectDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animation, @NonNull TextView message, @NonNull View overlay,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.animation = animation;
    this.message = message;
    this.overlay = overlay;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is animation, message, overlay, title. If two are absent, the error names the
    // earlier one, for example message rather than title.
    missingId: {
      id = R.id.animation;
      LottieAnimationView animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all four searches succeeded. The unchecked root cast needs the layout's
      // top element to be a ConstraintLayout.
      return new ConnectDeviceBinding((ConstraintLayout) rootView, animation, message, overlay,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
