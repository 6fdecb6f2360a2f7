/*
 * Builds the scan layout's binding. The public constructor collects three view slots from the
 * root, and the private one casts them into the parent's fields, clears the root's layout tag,
 * stores itself on the root and requests a rebind. setVariable and onFieldChange always return
 * false, and executeBindings only resets mDirtyFlags, so no data moves into the views.
 */
package com.calritra.electricity.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.calritra.electricity.ui.scan.scanning.CameraSourcePreview;
import com.calritra.electricity.ui.scan.scanning.GraphicOverlay;

import min.ge.energi.R;

public class FragmentScanBindingImpl extends FragmentScanBinding {
  /**
   * Maps the view ids to slots 1 and 2; slot 0 is the root tagged "layout/fragment_scan_0".
   */
  public static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.firePreview, 1);
    sViewsWithIds.put(R.id.fireFaceOverlay, 2);
  }

  public long mDirtyFlags = -1L;

  public FragmentScanBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, collectBindings(root));
  }
  private FragmentScanBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The slots are passed crosswise: the overlay comes from slot 2 and the preview from slot 1,
    // matching sViewsWithIds, and swapping them would make the casts fail.
    super(bindingComponent, root
      , (GraphicOverlay) bindings[2]
      , (CameraSourcePreview) bindings[1]
      );
    ((ConstraintLayout) bindings[0]).setTag(null);
    // This keyed tag is separate from the plain tag just cleared, so the binding can be found from
    // its root view.
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
        // Starts with bit 0x2 set, unlike login and splash, which use 0x1. Any nonzero value makes
        // hasPendingBindings() return true.
        mDirtyFlags = 0x2L;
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

  @Override
  public final void setViewModel() {
  }
}
