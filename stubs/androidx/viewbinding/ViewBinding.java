/*
 * Stand-in for androidx.viewbinding's ViewBinding (the package is not served by the registries
 * this project reaches): a generated binding hands out the root view of its layout.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
