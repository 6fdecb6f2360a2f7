/*
 * Binds the splash layout, which exposes only its root LinearLayout. Construction collects one
 * slot, clears that view's layout tag, registers the binding on the root and marks it dirty.
 * executeBindings only resets the flags, and setVariable rejects every variable, so no values
 * reach the view.
 */
package com.calritra.electricity.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import min.ge.energi.R;

public class FragmentSplashBindingImpl extends FragmentSplashBinding {
  public long mDirtyFlags = -1L;

  public FragmentSplashBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, collectBindings(root));
  }
  private FragmentSplashBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Passes 0 local fields, which matches onFieldChange never handling a field.
    super(0, root, bindingComponent);
    ((LinearLayout) bindings[0]).setTag(null);
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
        // One dirty bit stays set until executeBindings() resets the flags to 0.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  // Fills the view slots of the layout before the super constructor runs.
  private static Object[] collectBindings(View root) {
    // With one slot and a null id map, only the tagged root is collected, so bindings[0] is the
    // only entry.
    return mapBindings(null, root, 1, null, null);
  }

  @Override
  public final void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public final boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
