/*
 * Holds typed references to the views of the devices-not-found layout under a ConstraintLayout
 * root: two buttons of a custom button class, a description text, a linear layout and a question
 * image. inflate builds the layout and defers to bind. bind looks up each child by ID in a fixed
 * order and either returns a binding with every field filled or throws for the first view it
 * cannot find. The fields are final and set only in the constructor, so a binding keeps the views
 * it was created with.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.draritra.gpsaugemobile.R;
import de.draritra.gpsaugemobile.ui.views.buttons.GPSaugeButton;

public final class SearchingDevicesNotFoundBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GPSaugeButton cancelButton;

  @NonNull
  public final GPSaugeButton connectManuallyButton;

  @NonNull
  public final TextView enableLocationDescriptionTextView;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final ImageView notFoundQuestion;

  private SearchingDevicesNotFoundBinding(@NonNull ConstraintLayout rootView,
      @NonNull GPSaugeButton cancelButton, @NonNull GPSaugeButton connectManuallyButton,
      @NonNull TextView enableLocationDescriptionTextView, @NonNull LinearLayout linearLayout2,
      @NonNull ImageView notFoundQuestion) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.connectManuallyButton = connectManuallyButton;
    this.enableLocationDescriptionTextView = enableLocationDescriptionTextView;
    this.linearLayout2 = linearLayout2;
    this.notFoundQuestion = notFoundQuestion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchingDevicesNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView keeps root as the layout's own top view for
    // bind; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_searching_devices_not_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchingDevicesNotFoundBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. Because id is
    // reassigned before each lookup, it then holds the ID of the first missing view: if
    // cancelButton is found but connectManuallyButton is not, the message names
    // connectManuallyButton, and the remaining views are never searched.
    missingId: {
      id = R.id.cancelButton;
      GPSaugeButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.connectManuallyButton;
      GPSaugeButton connectManuallyButton = ViewBindings.findChildViewById(rootView, id);
      if (connectManuallyButton == null) {
        break missingId;
      }

      id = R.id.enableLocationDescriptionTextView;
      TextView enableLocationDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (enableLocationDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.notFoundQuestion;
      ImageView notFoundQuestion = ViewBindings.findChildViewById(rootView, id);
      if (notFoundQuestion == null) {
        break missingId;
      }

      // The cast requires the passed root to be a ConstraintLayout; any other root type fails here
      // with a ClassCastException even when every child was found.
      return new SearchingDevicesNotFoundBinding((ConstraintLayout) rootView, cancelButton,
          connectManuallyButton, enableLocationDescriptionTextView, linearLayout2,
          notFoundQuestion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
