/*
 * Offers only the two-argument constructor that layout inflation calls, so the view is meant to be
 * declared in XML; its onLayout positions no children.
 */
package com.calritra.electricity.ui.scan.scanning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The view group that holds the camera preview.
 */
public class CameraSourcePreview extends ViewGroup {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
