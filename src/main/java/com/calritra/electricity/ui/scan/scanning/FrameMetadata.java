/*
 * All four fields are public and final and are set once by the constructor, so a frame's
 * description cannot change after it is handed on. No values are checked.
 */
package com.calritra.electricity.ui.scan.scanning;

/**
 * Describes one camera frame: its size, its rotation and which camera took it.
 */
public class FrameMetadata {
    public final int width;
    public final int height;
    public final int rotation;
    public final int cameraFacing;

    public FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.cameraFacing = cameraFacing;
    }
}
