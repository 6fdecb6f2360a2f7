/*
 * Wraps one deferred BLE step as a Runnable whose opcode picks the static helper to call.
 */
package io.enode.link.ble;

import io.enode.link.ble.queue.WriteCharacteristicJob;

public final class BleDispatchTask implements Runnable {
    public final int opcode;
    public final Object target;
    public final Object state;

    public BleDispatchTask(int opcode, Object target, Object state) {
        this.opcode = opcode;
        this.target = target;
        this.state = state;
    }

    @Override
    public void run() {
        // Target and state are cast only here, so a mismatched pair throws ClassCastException when
        // the task runs, not when it is built. Opcodes 0 to 2 need a characteristic and a write
        // job.
        switch (this.opcode) {
            case 0:
                BluetoothRemoteGATTCharacteristic.requeueWithWriteRetry((BluetoothRemoteGATTCharacteristic) this.target, (WriteCharacteristicJob) this.state);
                return;
            case 1:
                BluetoothRemoteGATTCharacteristic.writeJobToGatt((BluetoothRemoteGATTCharacteristic) this.target, (WriteCharacteristicJob) this.state);
                return;
            case 2:
                BluetoothRemoteGATTCharacteristic.requeueWithValueRetry((BluetoothRemoteGATTCharacteristic) this.target, (WriteCharacteristicJob) this.state);
                return;
            default:
                // Any opcode other than 0, 1 or 2, negatives included, ends a scan with the given
                // internal callback.
                BLEScanner.endScan((BLEScanner) this.target, (BLEScanner.InternalScanCallback) this.state);
        }
    }
}
