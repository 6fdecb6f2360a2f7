/*
 * Queues writes to a single GATT descriptor and issues them one at a time on a private handler
 * thread. writeValue adds a job with full retry counts and calls checkQueue, which takes the next
 * job only while jobInProgress is false and posts a BluetoothDescriptorTask for it. That task
 * reaches back into the private write and requeue methods through the companion object. When
 * setValue or writeDescriptor fails, recycleJob schedules a delayed retry while attempts of that
 * kind remain; otherwise the job's callback receives the exception.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread

import io.enode.link.ble.queue.WriteDescriptorJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog

import java.util.concurrent.ConcurrentLinkedQueue

class BluetoothRemoteGATTDescriptor constructor(
    private val gatt: BluetoothGatt,
    private val descriptor: BluetoothGattDescriptor
) :
    IBluetoothRemoteGATTDescriptor {

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTDescriptor] "
        /**
         * Starting value for both retry counters of a new job, and the value the other counter is
         * reset to when one kind of failure requeues a job.
         */
        private const val MAX_ATTEMPTS = 10

        /**
         * Run by BluetoothDescriptorTask on the descriptor's handler thread.
         */
        @JvmStatic
        fun writeJobToDescriptor(descriptor: BluetoothRemoteGATTDescriptor, job: WriteDescriptorJob) {
            descriptor.writeJobToDescriptor(job)
        }

        /**
         * These static forwarders let the posted task call private members of the instance it was
         * given.
         */
        @JvmStatic
        fun requeueAfterValueFailure(descriptor: BluetoothRemoteGATTDescriptor, job: WriteDescriptorJob) {
            descriptor.requeueAfterValueFailure(job)
        }

        @JvmStatic
        fun requeueAfterWriteFailure(descriptor: BluetoothRemoteGATTDescriptor, job: WriteDescriptorJob) {
            descriptor.requeueAfterWriteFailure(job)
        }
    }

    /**
     * Pending writes in arrival order; a job stays here until checkQueue polls it.
     */
    private val queue: ConcurrentLinkedQueue<WriteDescriptorJob> = ConcurrentLinkedQueue<WriteDescriptorJob>()

    /**
     * Gates checkQueue so only one job is handed to the handler at a time; every exit path of
     * writeJobToDescriptor clears it.
     */
    private var jobInProgress = false

    /**
     * Created on first use. Its HandlerThread is started here, so every task and checkQueue posted
     * through it runs on this one thread, in posting order.
     */
    private val handler: Handler by lazy {
        val thread = HandlerThread(javaClass.name + "_Thread")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * Does nothing while a job is out; otherwise starts the oldest queued job. With an empty queue
     * it just leaves the flag false.
     */
    private fun checkQueue() {
        if (jobInProgress) {
            EnodeLog.i("$LOG_PREFIX Skipping queue check because a job is currently in progress")
            return
        }

        val job = queue.poll()
        if (job != null) {
            processQueueJob(job)
            return
        }

        jobInProgress = false
    }

    @SuppressLint("MissingPermission")
    private fun processQueueJob(job: WriteDescriptorJob) {
        // The flag is set before the task is posted, so a checkQueue call arriving meanwhile skips
        // instead of starting a second job.
        synchronized(this) {
            jobInProgress = true
            handler.post(BluetoothDescriptorTask(this, job, 0))
        }
    }

    /**
     * The value must be set on the descriptor before gatt.writeDescriptor, because the write sends
     * whatever value the descriptor currently holds.
     */
    private fun writeJobToDescriptor(job: WriteDescriptorJob) {
        if (!descriptor.setValue(job.data)) {
            jobInProgress = false
            val ex = Exception("Descriptor.setValue() failed")
            EnodeLog.e("$LOG_PREFIX Failed to set value on descriptor", ex)
            if (!recycleJob(job)) {
                job.callback(ex)
            }
            return
        }

        try {
            if (!gatt.writeDescriptor(descriptor)) {
                jobInProgress = false
                val ex = Exception("gatt.writeDescriptor() failed")
                EnodeLog.e("$LOG_PREFIX Failed to write data to descriptor", ex)
                if (!recycleJob(job, true)) {
                    job.callback(ex)
                }

                // Starts the next queued job on the handler thread. A job scheduled for retry by
                // recycleJob is still on its delayed task at this point, not in the queue.
                handler.post(Runnable(this::checkQueue))
                return
            }

            EnodeLog.i(
                "$LOG_PREFIX Writing to descriptor ${descriptor.uuid} " +
                        "on characteristic ${descriptor.characteristic.uuid}: " +
                        DataHelper.bytesToHex(job.data)
            )

            // The callback gets null as soon as writeDescriptor accepts the request. It does not
            // wait for the remote side to confirm the write.
            jobInProgress = false
            job.callback(null)
            handler.post(Runnable(this::checkQueue))
        } catch (e: Exception) {
            jobInProgress = false
            EnodeLog.e("$LOG_PREFIX Exception occurred while write data to descriptor", e)
            job.callback(e)
        }
    }

    // Re-queues the job after a short delay while attempts of the failed kind remain
    private fun recycleJob(job: WriteDescriptorJob, write: Boolean = false): Boolean {
        // Only the counter matching the failure kind is checked. Example: a write failure on a job
        // holding writeAttempts 3 posts task mode 2 after 100 ms and returns true. With
        // writeAttempts 0 it returns false, and the caller reports the exception.
        if ((write && job.writeAttempts > 0) || (!write && job.valueAttempts > 0)) {
            val task =
                if (!write) BluetoothDescriptorTask(this, job, 1) else BluetoothDescriptorTask(this, job, 2)
            handler.postDelayed(task, 100)
            return true
        }

        return false
    }

    /**
     * Builds a fresh job with one fewer value attempt and a full write count. For example, 10/10
     * becomes 9/10. The job then goes to the back of the queue.
     */
    private fun requeueAfterValueFailure(job: WriteDescriptorJob) {
        queue.add(WriteDescriptorJob(job.callback, job.data, job.valueAttempts - 1, MAX_ATTEMPTS))
        checkQueue()
    }

    private fun requeueAfterWriteFailure(job: WriteDescriptorJob) {
        queue.add(WriteDescriptorJob(job.callback, job.data, MAX_ATTEMPTS, job.writeAttempts - 1))
        checkQueue()
    }

    override fun readValue(): ByteArray {
        // Returns the value stored on the local descriptor object; no read request is sent to the
        // device.
        return descriptor.value
    }

    @SuppressLint("MissingPermission")
    override fun writeValue(data: ByteArray, callback: (Exception?) -> Unit) {
        // Every new write starts with 10 value attempts and 10 write attempts.
        queue.add(WriteDescriptorJob(callback, data, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }
}
