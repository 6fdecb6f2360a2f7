package com.calritra.electricity.ui.scan.scanning;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Routes a failed detection task to the processor that started it.
 */
class DetectionFailureListener implements OnFailureListener {
    public final VisionProcessorBase processor;

    public DetectionFailureListener(VisionProcessorBase processor) {
        this.processor = processor;
    }

    @Override
    public final void onFailure(Exception e) {
        this.processor.onDetectionError(e);
    }
}
