package com.calritra.electricity.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/**
 * Implements ViewBinding with the root view as its only field.
 */
public final class ActivityWebviewBinding implements ViewBinding {
  public final View rootView;

  public ActivityWebviewBinding(View rootView) {
    this.rootView = rootView;
  }

  @Override
  public final View getRoot() {
    return rootView;
  }
}
