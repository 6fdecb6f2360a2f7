package com.calritra.electricity.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Holds the info text and login button views, both final and set only by the constructor.
 */
public abstract class FragmentLoginBinding extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final TextView infoText;

  public final Button loginButton;

  static {
    DEFAULT_VALUE = 0;
  }

  public FragmentLoginBinding(Object _bindingComponent, View _root,
      TextView infoText, Button loginButton) {
    // Passes 0 as the local field count, where the scan and web bindings pass 1.
    super(_bindingComponent, _root, 0);
    this.infoText = infoText;
    this.loginButton = loginButton;
  }
}
