package com.calritra.electricity.ui.scan.scanning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Abstract base class for ML Kit frame processors. Subclasses need to implement {@link
 * #onDetectionSuccess(Bitmap, Object, GraphicOverlay)} and {@link #onDetectionError(Exception)}
 * to define what they want to do with the detection results and
 * {@link #detectInImage(FirebaseVisionImage)} to specify the detector object.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    // To keep the latest images and its metadata.
    public ByteBuffer latestImage;
    /**
     * The two processing fields act as the busy flag. They stay non-null while a frame is being
     * detected and are replaced only by processLatestFrame(GraphicOverlay).
     */
    public FrameMetadata latestImageMetaData;
    // To keep the images and metadata in process.
    public ByteBuffer processingImage;
    public FrameMetadata processingMetaData;

    /**
     * Each call overwrites any frame still waiting, so while detection is busy only the newest
     * frame is kept and earlier ones are dropped.
     */
    @Override
    synchronized public final void processLatestFrame(
            ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        latestImage = data;
        latestImageMetaData = frameMetadata;
        // Only process the latest frame if it's not busy.
        if (processingImage == null && processingMetaData == null) {
            processLatestFrame(graphicOverlay);
        }
    }

    /**
     * This method is not synchronized itself. Within this class it is called only from the
     * synchronized processLatestFrame(GraphicOverlay).
     */
    public final void processImage(
            ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // Create FirebaseVisionImageMetadata object from FrameMetadata for FirebaseVisionImage object
        FirebaseVisionImageMetadata fbMetadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(ImageFormat.NV21)
                .setWidth(frameMetadata.width)
                .setHeight(frameMetadata.height)
                .setRotation(frameMetadata.rotation)
                .build();

        // Create FirebaseVisionImage object with FirebaseVisionImageMetadata object
        FirebaseVisionImage fbImage = FirebaseVisionImage.fromByteBuffer(data, fbMetadata);

        // Create Bitmap for display
        data.rewind();
        // The copy covers position 0 up to limit, which the rewind above makes possible. It gives
        // YuvImage its own array without moving the buffer again.
        byte[] bitmapData = new byte[data.limit()];
        data.get(bitmapData, 0, bitmapData.length);

        Bitmap b = null;

        try {
            ByteArrayOutputStream bOutput = null;
            YuvImage yuv = new YuvImage(bitmapData, ImageFormat.NV21, frameMetadata.width, frameMetadata.height, null);
            bOutput = new ByteArrayOutputStream();
            // The frame goes through a JPEG at quality 80 only to get a Bitmap; decodeByteArray
            // cannot read NV21 directly.
            yuv.compressToJpeg(new Rect(0, 0, frameMetadata.width, frameMetadata.height), 80, bOutput);
            b = BitmapFactory.decodeByteArray(bOutput.toByteArray(), 0, bOutput.size());
            bOutput.close();

            int cameraFacing = frameMetadata.cameraFacing;
            int orientation = 0;
            Matrix matrix = new Matrix();

            switch (frameMetadata.rotation) {
                case FirebaseVisionImageMetadata.ROTATION_90:
                    orientation = 90;
                    break;
                case FirebaseVisionImageMetadata.ROTATION_180:
                    orientation = 180;
                    break;
                // This case falls through to default, which only breaks, so orientation stays 270.
                // Any unlisted rotation leaves it at 0.
                case FirebaseVisionImageMetadata.ROTATION_270:
                    orientation = 270;
                default:
                    break;
            }

            matrix.postRotate(orientation);

            // Facing 0 is only rotated. Any other value is rotated and then mirrored, because
            // postScale comes after postRotate.
            if (cameraFacing == 0) {
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            } else {
                // Mirror the image horizontally
                matrix.postScale(-1, 1);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            Log.e("VisionProcessorBase", "Error: " + e.getMessage());
            b = null;
        }

        // Run detection and pass the results to the listeners
        detectInImage(fbImage)
                .addOnSuccessListener(
                        new DetectionSuccessListener(this, b, frameMetadata, graphicOverlay))
                .addOnFailureListener(new DetectionFailureListener(this, graphicOverlay));

    }

    /**
     * Moves the waiting frame into processing and clears the waiting slot. If nothing was waiting,
     * processing becomes null, so the next arriving frame starts at once.
     */
    public final synchronized void processLatestFrame(final GraphicOverlay graphicOverlay) {
        processingImage = latestImage;
        processingMetaData = latestImageMetaData;
        latestImage = null;
        latestImageMetaData = null;
        if (processingImage != null && processingMetaData != null) {
            processImage(processingImage, processingMetaData, graphicOverlay);
        }
    }

    public abstract Task detectInImage(FirebaseVisionImage image);

    @Override
    public void stop() {
    }

    public abstract void onDetectionSuccess(Bitmap originalCameraImage, Object result, GraphicOverlay overlay);

    public abstract void onDetectionError(Exception e);

}
