/*
 * Offers only the attribute constructor that layout inflation calls, so it is declared in XML and
 * draws only what View itself draws.
 */
package com.calritra.electricity.ui.scan.scanning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view drawn over the camera preview.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
