/*
 * Abstract binding for the splash layout with no view fields; its constructor takes the field
 * count first and the component last.
 */
package com.calritra.electricity.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class FragmentSplashBinding extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  static {
    DEFAULT_VALUE = 0;
  }

  public FragmentSplashBinding(int _localFieldCount, View _root, Object _bindingComponent) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
