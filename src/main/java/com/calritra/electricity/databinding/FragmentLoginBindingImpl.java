package com.calritra.electricity.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import min.ge.energi.R;

public class FragmentLoginBindingImpl extends FragmentLoginBinding {
  /**
   * View ids map to slots 1 and 2; slot 0 holds the ConstraintLayout whose tag is cleared.
   */
  public static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.infotext, 1);
    sViewsWithIds.put(R.id.loginbutton, 2);
  }

  public long mDirtyFlags = -1L;

  public FragmentLoginBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, collectBindings(root));
  }
  /**
   * The slot indices must match sViewsWithIds: 1 is the info text, 2 the login button.
   */
  private FragmentLoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root
      , (TextView) bindings[1]
      , (Button) bindings[2]
      );
    ((ConstraintLayout) bindings[0]).setTag(null);
    // Runs after the slot 0 tag is cleared, storing this binding on the root under
    // R.id.dataBinding.
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
        // Sets one dirty bit, so hasPendingBindings() reports true until executeBindings() resets
        // the flags.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  // Fills the view slots of the layout before the super constructor runs.
  private static Object[] collectBindings(View root) {
    return mapBindings(null, root, 3, null, sViewsWithIds);
  }

  @Override
  public final void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }

  /**
   * True while any dirty bit is set; it reads under the same lock that executeBindings()
   * writes under.
   */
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
