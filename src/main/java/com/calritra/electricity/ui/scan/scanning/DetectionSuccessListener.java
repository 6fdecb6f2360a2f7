/*
 * Hands a successful detection result to the processor together with the frame's display bitmap
 * and overlay, then starts work on the newest waiting frame.
 */
package com.calritra.electricity.ui.scan.scanning;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnSuccessListener;

class DetectionSuccessListener implements OnSuccessListener<Object> {
    public final VisionProcessorBase processor;
    public final Bitmap bitmap;
    public final GraphicOverlay overlay;
    public DetectionSuccessListener(VisionProcessorBase processor, Bitmap bitmap, FrameMetadata frameMetadata, GraphicOverlay overlay) {
        this.processor = processor;
        this.bitmap = bitmap;
        this.overlay = overlay;
    }

    @Override
    public final void onSuccess(Object result) {
        this.processor.onDetectionSuccess(this.bitmap, result, this.overlay);
        // Called after delivery, this either clears the busy slot or moves the newest stored frame
        // into it, so frames are taken up one at a time.
        this.processor.processLatestFrame(this.overlay);
    }
}
