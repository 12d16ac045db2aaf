/*
 * Binding for the pair-device layout, whose root FragmentContainerView is also the only view
 * exposed. Both inflate overloads build the tree and hand it to bind, which rejects null and casts
 * the root.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import de.draritra.gpsaugemobile.R;

/**
 * Binding for pair_device_activity, whose root is the navigation host. It has no child views to look up.
 */
public final class PairDeviceActivityBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  private PairDeviceActivityBinding(@NonNull FragmentContainerView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PairDeviceActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no parent-generated layout params until the caller
    // attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PairDeviceActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The activity's inflater carries the fragment factory, so the container adds its
    // NavHostFragment while it is inflated.
    View root = inflater.inflate(R.layout.pair_device_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PairDeviceActivityBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Any root that is not a FragmentContainerView throws ClassCastException here instead of
    // producing a binding.
    return new PairDeviceActivityBinding((FragmentContainerView) rootView);
  }
}
