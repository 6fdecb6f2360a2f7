/*
 * Defers one step of a descriptor write job as a Runnable, with the opcode choosing among three
 * static helpers on BluetoothRemoteGATTDescriptor.
 */
package io.enode.link.ble;

import io.enode.link.ble.queue.WriteDescriptorJob;

public final class BluetoothDescriptorTask implements Runnable {
    public final int opcode;
    public final BluetoothRemoteGATTDescriptor descriptor;
    public final WriteDescriptorJob job;

    /**
     * Unlike BleDispatchTask, this constructor takes the opcode last, so callers must pass
     * arguments in this order.
     */
    public BluetoothDescriptorTask(BluetoothRemoteGATTDescriptor descriptor, WriteDescriptorJob job, int opcode) {
        this.opcode = opcode;
        this.descriptor = descriptor;
        this.job = job;
    }

    @Override
    public void run() {
        switch (this.opcode) {
            case 0:
                BluetoothRemoteGATTDescriptor.writeJobToDescriptor(this.descriptor, this.job);
                return;
            case 1:
                BluetoothRemoteGATTDescriptor.requeueAfterValueFailure(this.descriptor, this.job);
                return;
            // Any opcode other than 0 or 1 falls through to this helper.
            default:
                BluetoothRemoteGATTDescriptor.requeueAfterWriteFailure(this.descriptor, this.job);
                return;
        }
    }
}
