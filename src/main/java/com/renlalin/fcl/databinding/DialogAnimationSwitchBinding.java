/*
 * Binds the views of the dialog_animation_switch layout to typed fields. inflate builds the view
 * tree and passes its root to bind, which looks up each required child by ID. bind either returns
 * a binding holding all of them or throws, naming the first one absent. Callers use getRoot for
 * the dialog content and the public fields to reach the switch, row and title.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renlalin.fcl.R;
import com.renlalin.fcllibrary.component.view.FCLSwitch;
import com.renlalin.fcllibrary.component.view.FCLTextView;

public final class DialogAnimationSwitchBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayoutCompat container;

  @NonNull
  public final LinearLayoutCompat solidLayerRow;

  @NonNull
  public final FCLSwitch solidLayerSwitch;

  @NonNull
  public final FCLTextView title;

  /**
   * Private, so instances only come from bind, which has already checked that every view exists.
   */
  private DialogAnimationSwitchBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayoutCompat container, @NonNull LinearLayoutCompat solidLayerRow,
      @NonNull FCLSwitch solidLayerSwitch, @NonNull FCLTextView title) {
    this.rootView = rootView;
    this.container = container;
    this.solidLayerRow = solidLayerRow;
    this.solidLayerSwitch = solidLayerSwitch;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnimationSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnimationSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated view as the returned root; attaching happens separately
    // below, with parent only supplying layout parameters here.
    View root = inflater.inflate(R.layout.dialog_animation_switch, parent, false);
    // With attachToParent true, parent must be non-null or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnimationSwitchBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is not found.
    int id;
    missingId: {
      // Lookups run in field order, so if container and title are both absent, the error names
      // container.
      id = R.id.container;
      LinearLayoutCompat container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.solid_layer_row;
      LinearLayoutCompat solidLayerRow = ViewBindings.findChildViewById(rootView, id);
      if (solidLayerRow == null) {
        break missingId;
      }

      id = R.id.solid_layer_switch;
      FCLSwitch solidLayerSwitch = ViewBindings.findChildViewById(rootView, id);
      if (solidLayerSwitch == null) {
        break missingId;
      }

      id = R.id.title;
      FCLTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; any other root throws
      // ClassCastException.
      return new DialogAnimationSwitchBinding((ScrollView) rootView, container, solidLayerRow,
          solidLayerSwitch, title);
    }
    // getResourceName gives the full package:type/entry name of the missing ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
