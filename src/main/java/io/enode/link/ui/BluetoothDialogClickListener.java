/*
 * Routes a dialog click to one of two BluetoothDialog handlers, chosen by the index fixed at
 * construction.
 */
package io.enode.link.ui;

import android.content.DialogInterface;

public final class BluetoothDialogClickListener implements DialogInterface.OnClickListener {
    public final int buttonIndex;

    public final BluetoothDialog dialog;

    public BluetoothDialogClickListener(BluetoothDialog dialog, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int checkedItem) {
        // Index 0 passes the clicked item to the device handler, and every other index, not only
        // 1, goes to the close handler.
        if (this.buttonIndex != 0) {
            BluetoothDialog.onCloseClicked(this.dialog, dialogInterface, checkedItem);
        } else {
            BluetoothDialog.onDeviceSelected(this.dialog, dialogInterface, checkedItem);
        }
    }
}
