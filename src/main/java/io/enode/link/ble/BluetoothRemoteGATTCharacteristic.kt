/*
 * Wraps one platform GATT characteristic. enqueue adds write jobs to a queue, and checkQueue
 * starts the next job only when jobInProgress is clear. The job's GATT write then runs on a lazily
 * started handler thread. An accepted write stays pending until onCharacteristicWrite is called,
 * which clears pendingJob and jobInProgress, reports to the job's callback and starts the next
 * job. Failures before the GATT accepts a write come back after a delay as fresh jobs with smaller
 * budgets, or reach the callback once the budget is spent. Notification changes go through
 * descriptor wrappers cached per platform descriptor, and reads go straight to the GATT.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread

import io.enode.link.ble.queue.WriteCharacteristicJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Serialises writes to this characteristic: jobs wait in a queue and run one at a time on a
 * dedicated handler thread. A write accepted by the GATT keeps its job in progress until
 * onCharacteristicWrite reports the result.
 */
class BluetoothRemoteGATTCharacteristic constructor(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic
) :
    IBluetoothRemoteGATTCharacteristic {

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTCharacteristic] "
        /**
         * Each failure kind has its own budget of 10 retries, so one kind allows up to 11 tries
         * before the callback gets the error.
         */
        private const val MAX_ATTEMPTS = 10

        /**
         * Milliseconds before a failed job goes back on the queue.
         */
        private const val RETRY_DELAY = 100L

        /**
         * The Client Characteristic Configuration descriptor, which turns notifications and
         * indications on and off.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Run by BleDispatchTask on the characteristic's handler thread.
         */
        @JvmStatic
        fun requeueWithWriteRetry(characteristic: BluetoothRemoteGATTCharacteristic, job: WriteCharacteristicJob) {
            // These three wrappers forward to private members so the dispatch task, which lives
            // outside this class, can call them.
            characteristic.requeueWithWriteRetry(job)
        }

        @JvmStatic
        fun writeJobToGatt(characteristic: BluetoothRemoteGATTCharacteristic, job: WriteCharacteristicJob) {
            characteristic.writeJobToGatt(job)
        }

        @JvmStatic
        fun requeueWithValueRetry(characteristic: BluetoothRemoteGATTCharacteristic, job: WriteCharacteristicJob) {
            characteristic.requeueWithValueRetry(job)
        }
    }

    /**
     * Jobs wait here in arrival order. A retried job is added at the tail, so any job queued
     * during its delay runs before it.
     */
    private val queue: ConcurrentLinkedQueue<WriteCharacteristicJob> = ConcurrentLinkedQueue<WriteCharacteristicJob>()

    /**
     * True from the moment a job is handed to the handler until its write fails or
     * onCharacteristicWrite reports on it. While it is true, checkQueue starts nothing, and it is
     * cleared during a retry's delay.
     */
    @Volatile
    private var jobInProgress = false

    /**
     * The job whose write the GATT accepted; it completes when onCharacteristicWrite arrives.
     */
    @Volatile
    private var pendingJob: WriteCharacteristicJob? = null

    /**
     * One wrapper per platform descriptor, so writes to the same descriptor share its queue.
     */
    private val descriptorMap: HashMap<BluetoothGattDescriptor, BluetoothRemoteGATTDescriptor> = HashMap()

    /**
     * Created on first use, which is the first dispatched job. Every GATT write and retry requeue
     * then runs on this one thread, one message at a time.
     */
    private val handler: Handler by lazy {
        val thread = HandlerThread(javaClass.name + "_Thread")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * A job is polled only while none is marked in progress, so at most one write is dispatched at
     * a time.
     */
    private fun checkQueue() {
        // checkQueue is called from the caller's thread on enqueue, from the handler thread after
        // failures and from onCharacteristicWrite. Holding one lock across the check and the poll
        // keeps two of these callers from both starting a job.
        synchronized(this) {
            if (jobInProgress) {
                EnodeLog.i("$LOG_PREFIX Skipping queue check because a job is currently in progress")
                return
            }

            val job = queue.poll()
            if (job != null) {
                processQueueJob(job)
            }
        }
    }

    private fun processQueueJob(job: WriteCharacteristicJob) {
        synchronized(this) {
            // The flag is set before posting, so any checkQueue that runs while this task waits on
            // the handler starts nothing.
            jobInProgress = true
            handler.post(BleDispatchTask(1, this, job))
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun writeJobToGatt(job: WriteCharacteristicJob) {
        // A setValue failure retries against the value budget, and the requeued job gets a full
        // write budget.
        if (!characteristic.setValue(job.data)) {
            // The flag is cleared before the retry is scheduled, so the checkQueue below can start
            // the next waiting job during the delay.
            jobInProgress = false
            val ex = Exception("Characteristic.setValue() failed")
            EnodeLog.e("$LOG_PREFIX Failed to set value on characteristic", ex)
            if (!recycleJob(job)) {
                job.callback(ex)
            }

            checkQueue()
            return
        }

        try {
            // Set before writing, since onCharacteristicWrite may arrive before
            // writeCharacteristic returns.
            pendingJob = job

            // A write failure retries against the write budget, and the queue is checked again so
            // later jobs keep moving.
            if (!gatt.writeCharacteristic(characteristic)) {
                pendingJob = null
                jobInProgress = false
                val ex = Exception("gatt.writeCharacteristic() failed")
                EnodeLog.e("$LOG_PREFIX Failed to write data to characteristic", ex)
                if (!recycleJob(job, true)) {
                    job.callback(ex)
                }

                checkQueue()
                return
            }

            // Success here only means the platform accepted the write request. The job stays in
            // progress, and its callback waits for onCharacteristicWrite.
            EnodeLog.i(
                "$LOG_PREFIX Writing to characteristic ${characteristic.uuid}: " +
                        DataHelper.bytesToHex(job.data)
            )
        } catch (e: Exception) {
            // An exception from the GATT calls goes to the callback at once, without using either
            // retry budget, and the queue moves on.
            pendingJob = null
            jobInProgress = false
            EnodeLog.e("$LOG_PREFIX Exception occurred while writing data to characteristic", e)
            job.callback(e)
            checkQueue()
        }
    }

    // Re-queues the job after a short delay while attempts of the failed kind remain
    private fun recycleJob(job: WriteCharacteristicJob, write: Boolean = false): Boolean {
        // Example with MAX_ATTEMPTS 10: a job whose GATT write keeps failing arrives with
        // writeAttempts 10, then 9, down to 1, and is requeued each time. When it fails at 0, this
        // returns false and the caller reports the exception.
        if ((write && job.writeAttempts > 0) || (!write && job.valueAttempts > 0)) {
            val task =
                if (!write) BleDispatchTask(2, this, job) else BleDispatchTask(0, this, job)
            handler.postDelayed(task, RETRY_DELAY)
            return true
        }

        return false
    }

    private fun requeueWithValueRetry(job: WriteCharacteristicJob) {
        // Each retry is a new job with one fewer value attempt and the write budget reset to
        // MAX_ATTEMPTS.
        queue.add(WriteCharacteristicJob(job.callback, job.data, job.valueAttempts - 1, MAX_ATTEMPTS))
        checkQueue()
    }

    private fun requeueWithWriteRetry(job: WriteCharacteristicJob) {
        // Mirror of the value retry: the new job has one fewer write attempt, and its value budget
        // goes back to MAX_ATTEMPTS.
        queue.add(WriteCharacteristicJob(job.callback, job.data, MAX_ATTEMPTS, job.writeAttempts - 1))
        checkQueue()
    }

    private fun enqueue(value: ByteArray, callback: (Exception?) -> Unit) {
        // Both budgets start full; the callback gets null on success or the final exception.
        queue.add(WriteCharacteristicJob(callback, value, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }

    override fun uuid(): UUID {
        return characteristic.uuid
    }

    override fun startNotifications(callback: (Exception?) -> Unit) {
        // A characteristic that can only indicate is subscribed with indications.
        val properties = characteristic.properties
        // Example: with only PROPERTY_INDICATE (0x20) set, the result is ENABLE_INDICATION_VALUE.
        // With NOTIFY alone, with both bits or with neither, it is ENABLE_NOTIFICATION_VALUE.
        val value =
            if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
                (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            ) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }

        setNotifications(true, value, callback)
    }

    override fun stopNotifications(callback: (Exception?) -> Unit) {
        // The same disable value is written whichever mode startNotifications chose.
        setNotifications(false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, callback)
    }

    /**
     * Toggles local notification delivery, then writes [value] to the Client Characteristic
     * Configuration descriptor so the remote device starts or stops sending.
     */
    @SuppressLint("MissingPermission")
    private fun setNotifications(enable: Boolean, value: ByteArray, callback: (Exception?) -> Unit) {
        try {
            // Local delivery is switched first; if that fails, the descriptor is not written and
            // the callback gets the error at once.
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                val ex = Exception("gatt.setCharacteristicNotification() failed")
                EnodeLog.e("$LOG_PREFIX Failed to set notifications on characteristic ${characteristic.uuid}", ex)
                callback(ex)
                return
            }

            val descriptor = getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
            if (descriptor == null) {
                val ex = Exception("Characteristic has no Client Characteristic Configuration descriptor")
                EnodeLog.e("$LOG_PREFIX Failed to set notifications on characteristic ${characteristic.uuid}", ex)
                callback(ex)
                return
            }

            // From here the callback belongs to the descriptor write, which reports completion;
            // nothing in this method calls it on success.
            descriptor.writeValue(value, callback)
        } catch (e: Exception) {
            EnodeLog.e("$LOG_PREFIX Exception occurred while setting notifications on characteristic", e)
            callback(e)
        }
    }

    /**
     * Asks the device for a read, whose answer onCharacteristicRead hands on, and returns the value
     * held now (empty before any has arrived).
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    override fun readValue(): ByteArray {
        gatt.readCharacteristic(characteristic)
        return characteristic.value ?: ByteArray(0)
    }

    override fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        // WRITE_TYPE_DEFAULT asks the device to acknowledge the write. Both write types then share
        // the same queue, retries and callback.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        enqueue(value, callback)
    }

    override fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        enqueue(value, callback)
    }

    @Synchronized
    private fun wrapDescriptor(descriptor: BluetoothGattDescriptor): BluetoothRemoteGATTDescriptor {
        // Runs under the same lock as the queue checks, since HashMap needs outside locking. A
        // descriptor seen before gets back its existing wrapper.
        return descriptorMap.getOrPut(descriptor) { BluetoothRemoteGATTDescriptor(gatt, descriptor) }
    }

    override fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor? {
        val descriptor = characteristic.getDescriptor(descriptorUUID) ?: return null
        return wrapDescriptor(descriptor)
    }

    override fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor> {
        // Returns an empty list when nothing matches; several descriptors with the same UUID each
        // get their own wrapper.
        return characteristic.descriptors
            .filter { it.uuid == descriptorUUID }
            .map { wrapDescriptor(it) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // A report with no write waiting does not belong to a queued job and is ignored.
        val job = synchronized(this) {
            // Because synchronized is inline, this return leaves onCharacteristicWrite itself. The
            // pending job is taken and cleared under the lock, so a second report finds nothing.
            val pending = pendingJob ?: return
            pendingJob = null
            jobInProgress = false
            pending
        }

        // Any status other than GATT_SUCCESS goes to the callback as an error with the status in
        // its message; a rejected write is not retried.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            EnodeLog.i("$LOG_PREFIX Write to characteristic ${characteristic.uuid} completed")
            job.callback(null)
        } else {
            val ex = Exception("Characteristic write failed with GATT status $status")
            EnodeLog.e("$LOG_PREFIX Failed to write data to characteristic", ex)
            job.callback(ex)
        }

        // The next job runs only once this one has completed.
        checkQueue()
    }
}
