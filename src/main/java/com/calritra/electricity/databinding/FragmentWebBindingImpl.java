/*
 * Builds the web layout's binding. The public constructor collects four view slots from the root,
 * and the private one hands the refresh layout and WebView to the parent, clears the root's layout
 * tag, registers itself on the root and requests a rebind. executeBindings only clears
 * mDirtyFlags, so no values are written into the views.
 */
package com.calritra.electricity.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import min.ge.energi.R;

public class FragmentWebBindingImpl extends FragmentWebBinding {
  public static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // Slot 1 (container) is collected but never passed to the superclass; slots 2 and 3 become
    // swipeToRefresh and webView.
    sViewsWithIds.put(R.id.container, 1);
    sViewsWithIds.put(R.id.swipeToRefresh, 2);
    sViewsWithIds.put(R.id.web_view, 3);
  }

  public long mDirtyFlags = -1L;

  public FragmentWebBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, collectBindings(root));
  }
  private FragmentWebBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root
      , (SwipeRefreshLayout) bindings[2]
      , (WebView) bindings[3]
      );
    ((ConstraintLayout) bindings[0]).setTag(null);
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
        // The initial value 0x2 keeps hasPendingBindings() true until executeBindings() clears it.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  // Fills the view slots of the layout before the super constructor runs.
  private static Object[] collectBindings(View root) {
    // Collects four slots: the tagged root at 0 plus the three ids in sViewsWithIds.
    return mapBindings(null, root, 4, null, sViewsWithIds);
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
        // Restores the same 0x2 bit the constructor sets, so hasPendingBindings() returns true
        // again until the next executeBindings().
        mDirtyFlags = 0x2L;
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
