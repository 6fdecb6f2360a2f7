/*
 * Abstract binding for the web layout that exposes the swipe-to-refresh container and the WebView
 * as public final fields, set once in the constructor.
 */
package com.calritra.electricity.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class FragmentWebBinding extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final SwipeRefreshLayout swipeToRefresh;

  public final WebView webView;

  static {
    DEFAULT_VALUE = 0;
  }

  public FragmentWebBinding(Object _bindingComponent, View _root,
      SwipeRefreshLayout swipeToRefresh, WebView webView) {
    // Reserves one local field slot for the superclass.
    super(_bindingComponent, _root, 1);
    this.swipeToRefresh = swipeToRefresh;
    this.webView = webView;
  }
}
