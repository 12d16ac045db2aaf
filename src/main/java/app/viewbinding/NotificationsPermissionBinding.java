/*
 * Binds a notifications-permission prompt made of a grant button, a text for declining, a title, a
 * description and an image. bind finds the five children by id in a fixed order, starting with the
 * decline text. The first miss stops it and triggers an exception that names the id. When all are
 * found, the private constructor stores them, and getRoot returns the original root.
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

public final class NotificationsPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView disableNotificationsText;

  @NonNull
  public final TextView enableNotificationsDescription;

  @NonNull
  public final ImageView enableNotificationsImage;

  @NonNull
  public final TextView enableNotificationsTitle;

  @NonNull
  public final GPSaugeButton grantPermissionButton;

  private NotificationsPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView disableNotificationsText,
      @NonNull TextView enableNotificationsDescription,
      @NonNull ImageView enableNotificationsImage, @NonNull TextView enableNotificationsTitle,
      @NonNull GPSaugeButton grantPermissionButton) {
    this.rootView = rootView;
    this.disableNotificationsText = disableNotificationsText;
    this.enableNotificationsDescription = enableNotificationsDescription;
    this.enableNotificationsImage = enableNotificationsImage;
    this.enableNotificationsTitle = enableNotificationsTitle;
    this.grantPermissionButton = grantPermissionButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be this prompt's ConstraintLayout root. A missing child throws
   * NullPointerException; a root of a different type throws ClassCastException only after every
   * lookup has succeeded.
   */
  @NonNull
  public static NotificationsPermissionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The decline text is bound as a plain TextView, not a button, so any click handling relies
      // only on View behaviour.
      id = R.id.disableNotifications;
      TextView disableNotificationsText = ViewBindings.findChildViewById(rootView, id);
      if (disableNotificationsText == null) {
        break missingId;
      }

      // The resource id is spelled enableNotificationsDesscription, and the lookup depends on the
      // layout using that exact spelling.
      id = R.id.enableNotificationsDesscription;
      TextView enableNotificationsDescription = ViewBindings.findChildViewById(rootView, id);
      if (enableNotificationsDescription == null) {
        break missingId;
      }

      id = R.id.enableNotificationsImageView;
      ImageView enableNotificationsImage = ViewBindings.findChildViewById(rootView, id);
      if (enableNotificationsImage == null) {
        break missingId;
      }

      id = R.id.enableNotificationsTitleTextView;
      TextView enableNotificationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (enableNotificationsTitle == null) {
        break missingId;
      }

      id = R.id.grantPermissionButton;
      GPSaugeButton grantPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (grantPermissionButton == null) {
        break missingId;
      }

      // Runs only if none of the five lookups broke out.
      return new NotificationsPermissionBinding((ConstraintLayout) rootView,
          disableNotificationsText, enableNotificationsDescription, enableNotificationsImage,
          enableNotificationsTitle, grantPermissionButton);
    }
    // If the image and everything before it are found but the title is not, id equals
    // R.id.enableNotificationsTitleTextView and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
