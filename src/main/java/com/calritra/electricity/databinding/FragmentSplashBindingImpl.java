package com.calritra.electricity.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import min.ge.energi.R;

/**
 * Binds a layout with no id-mapped views. Only slot 0, a LinearLayout, is collected.
 */
public class FragmentSplashBindingImpl extends FragmentSplashBinding {
  public long mDirtyFlags = -1L;

  public FragmentSplashBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, collectBindings(root));
  }
  private FragmentSplashBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(0, root, bindingComponent);
    ((LinearLayout) bindings[0]).setTag(null);
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
        // One dirty bit stays set until b() resets the flags to 0.
        mDirtyFlags = 0x1L;
    }
    j();
  }

  // Fills the view slots of the layout before the super constructor runs.
  private static Object[] collectBindings(View root) {
    Object[] bindings = new Object[1];
    // With a null id map, only slot 0 can be filled, so the array has length 1.
    ViewDataBinding.h(root, bindings, null, true);
    return bindings;
  }

  @Override
  public final void b() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }

  @Override
  public final boolean e() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }
}
