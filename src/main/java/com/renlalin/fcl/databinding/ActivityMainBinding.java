/*
 * Binds the views of the activity_main layout: the root that the menu page is laid over, and the
 * plain native home shown while the page is hidden.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renlalin.fcl.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View home;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull View home) {
    this.rootView = rootView;
    this.home = home;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_main, null, false);
    View home = ViewBindings.findChildViewById(root, R.id.home);
    if (home == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(root.getResources().getResourceName(R.id.home)));
    }
    return new ActivityMainBinding((FrameLayout) root, home);
  }
}
