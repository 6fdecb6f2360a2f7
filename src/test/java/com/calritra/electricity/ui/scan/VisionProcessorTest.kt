/*
 * Checks that a failed detection in VisionProcessorBase does not block later frames. An anonymous
 * subclass records each image passed to detectInImage and answers with a Task that has already
 * failed. Two frames are sent through processLatestFrame, with the looper idled between them so
 * the failure callback runs before the next frame.
 */
package com.calritra.electricity.ui.scan

import android.graphics.Bitmap
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.idle
import com.calritra.electricity.stopApp
import com.calritra.electricity.ui.scan.scanning.FrameMetadata
import com.calritra.electricity.ui.scan.scanning.GraphicOverlay
import com.calritra.electricity.ui.scan.scanning.VisionProcessorBase
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidHost::class)
class VisionProcessorTest {
    @After
    fun tearDown() = stopApp()

    @Test
    fun aFailedDetectionLetsTheNextFrameThrough() {
        val detected = mutableListOf<FirebaseVisionImage>()
        val errors = mutableListOf<Exception>()
        val processor = object : VisionProcessorBase<Any>() {
            override fun detectInImage(image: FirebaseVisionImage): Task<Any> {
                detected += image
                return Tasks.forException(Exception("nothing found"))
            }
            override fun onDetectionSuccess(originalCameraImage: Bitmap?, result: Any?, overlay: GraphicOverlay?) {}
            override fun onDetectionError(e: Exception) { errors += e }
        }
        // The same tiny frame and buffer are used both times; only how many frames pass through
        // matters.
        val frame = FrameMetadata(2, 2, 0, 0)
        repeat(2) {
            processor.processLatestFrame(ByteBuffer.wrap(ByteArray(6)), frame, null)
            idle()
        }
        // Both frames reached detection and both failures were reported; had the first failure
        // left the processor busy, the second frame would have been skipped and both counts would
        // be 1.
        assertEquals(2, detected.size)
        assertEquals(2, errors.size)
    }
}
