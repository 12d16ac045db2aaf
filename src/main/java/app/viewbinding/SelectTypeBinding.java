/*
 * Binds the type-selection screen under a ConstraintLayout root. It covers a title, an app title,
 * three LinearLayout rows for the app, mi6 and obd types with their three images, and four icon
 * views. Only bind is offered, so the caller must supply a view that is already inflated. bind
 * checks all twelve children in declaration order and either returns a binding holding every one
 * of them or throws naming the first ID not found.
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

public final class SelectTypeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the same view bind received and
   * cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appImage;

  @NonNull
  public final ImageView mi6Image;

  @NonNull
  public final ImageView mobileSettingsIcon;

  @NonNull
  public final ImageView obdImage;

  @NonNull
  public final TextView selectTypeTitle;

  @NonNull
  public final ImageView settingsIcon;

  @NonNull
  public final TextView theAppTitle;

  /**
   * The type rows and their images (appImage, mi6Image, obdImage) are looked up separately, so
   * each needs its own ID in the layout for bind to succeed.
   */
  @NonNull
  public final LinearLayout typeAppButton;

  @NonNull
  public final LinearLayout typeMi6Button;

  @NonNull
  public final LinearLayout typeObdButton;

  @NonNull
  public final ImageView updateIcon;

  @NonNull
  public final ImageView wifiSettingsIcon;

  private SelectTypeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView appImage,
      @NonNull ImageView mi6Image, @NonNull ImageView mobileSettingsIcon,
      @NonNull ImageView obdImage, @NonNull TextView selectTypeTitle,
      @NonNull ImageView settingsIcon, @NonNull TextView theAppTitle,
      @NonNull LinearLayout typeAppButton, @NonNull LinearLayout typeMi6Button,
      @NonNull LinearLayout typeObdButton, @NonNull ImageView updateIcon,
      @NonNull ImageView wifiSettingsIcon) {
    this.rootView = rootView;
    this.appImage = appImage;
    this.mi6Image = mi6Image;
    this.mobileSettingsIcon = mobileSettingsIcon;
    this.obdImage = obdImage;
    this.selectTypeTitle = selectTypeTitle;
    this.settingsIcon = settingsIcon;
    this.theAppTitle = theAppTitle;
    this.typeAppButton = typeAppButton;
    this.typeMi6Button = typeMi6Button;
    this.typeObdButton = typeObdButton;
    this.updateIcon = updateIcon;
    this.wifiSettingsIcon = wifiSettingsIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectTypeBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before searching, so breaking out leaves id on the failed view. With
    // twelve sequential lookups, a layout missing both updateIcon and wifiSettingsIcon reports
    // only updateIcon, because the search stops at the first gap.
    missingId: {
      id = R.id.appImage;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when no view there has the ID. If a view with the ID exists but
      // has a different class, the typed assignment throws ClassCastException instead of taking
      // the missing-view path.
      ImageView appImage = ViewBindings.findChildViewById(rootView, id);
      if (appImage == null) {
        break missingId;
      }

      id = R.id.mi6Image;
      ImageView mi6Image = ViewBindings.findChildViewById(rootView, id);
      if (mi6Image == null) {
        break missingId;
      }

      id = R.id.mobileSettingsIcon;
      ImageView mobileSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (mobileSettingsIcon == null) {
        break missingId;
      }

      id = R.id.obdImage;
      ImageView obdImage = ViewBindings.findChildViewById(rootView, id);
      if (obdImage == null) {
        break missingId;
      }

      id = R.id.selectTypeTitle;
      TextView selectTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectTypeTitle == null) {
        break missingId;
      }

      id = R.id.settingsIcon;
      ImageView settingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingsIcon == null) {
        break missingId;
      }

      id = R.id.theAppTitle;
      TextView theAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (theAppTitle == null) {
        break missingId;
      }

      id = R.id.typeAppButton;
      LinearLayout typeAppButton = ViewBindings.findChildViewById(rootView, id);
      if (typeAppButton == null) {
        break missingId;
      }

      id = R.id.typeMi6Button;
      LinearLayout typeMi6Button = ViewBindings.findChildViewById(rootView, id);
      if (typeMi6Button == null) {
        break missingId;
      }

      id = R.id.typeObdButton;
      LinearLayout typeObdButton = ViewBindings.findChildViewById(rootView, id);
      if (typeObdButton == null) {
        break missingId;
      }

      id = R.id.updateIcon;
      ImageView updateIcon = ViewBindings.findChildViewById(rootView, id);
      if (updateIcon == null) {
        break missingId;
      }

      id = R.id.wifiSettingsIcon;
      ImageView wifiSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (wifiSettingsIcon == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The cast requires the root to be a
      // ConstraintLayout.
      return new SelectTypeBinding((ConstraintLayout) rootView, appImage, mi6Image,
          mobileSettingsIcon, obdImage, selectTypeTitle, settingsIcon, theAppTitle, typeAppButton,
          typeMi6Button, typeObdButton, updateIcon, wifiSettingsIcon);
    }
    // The ID is turned into its resource name so the message shows which view was missing, not a
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
