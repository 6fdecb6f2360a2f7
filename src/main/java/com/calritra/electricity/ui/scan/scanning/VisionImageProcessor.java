/*
 * For each frame, a processor receives the raw bytes together with their metadata and the overlay
 * to draw on; stop ends processing.
 */
package com.calritra.electricity.ui.scan.scanning;

import java.nio.ByteBuffer;

/**
 * An interface to process the images with different ML Kit detectors and custom image models.
 */
public interface VisionImageProcessor {

    void processLatestFrame(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

    void stop();
}
