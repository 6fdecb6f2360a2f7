/*
 * Abstract binding for the scan layout that holds its camera preview and graphic overlay as public
 * final fields and leaves setViewModel to the subclass.
 */
package com.calritra.electricity.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.calritra.electricity.ui.scan.scanning.CameraSourcePreview;
import com.calritra.electricity.ui.scan.scanning.GraphicOverlay;

public abstract class FragmentScanBinding extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final GraphicOverlay fireFaceOverlay;

  public final CameraSourcePreview firePreview;

  static {
    DEFAULT_VALUE = 0;
  }

  public FragmentScanBinding(Object _bindingComponent, View _root,
      GraphicOverlay fireFaceOverlay, CameraSourcePreview firePreview) {
    // Reserves one local field slot, although the subclass's onFieldChange never handles a field.
    super(_bindingComponent, _root, 1);
    this.fireFaceOverlay = fireFaceOverlay;
    this.firePreview = firePreview;
  }

  public abstract void setViewModel();
}
