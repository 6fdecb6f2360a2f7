package com.calritra.electricity.ui.scan.scanning;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Routes a failed detection task to the processor that started it.
 */
class DetectionFailureListener implements OnFailureListener {
    public final VisionProcessorBase processor;
    public final GraphicOverlay overlay;

    public DetectionFailureListener(VisionProcessorBase processor, GraphicOverlay overlay) {
        this.processor = processor;
        this.overlay = overlay;
    }

    @Override
    public final void onFailure(Exception e) {
        this.processor.onDetectionError(e);
        // As after a success, the processor moves on to the next waiting frame.
        this.processor.processLatestFrame(this.overlay);
    }
}
