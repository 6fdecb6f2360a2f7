package io.enode.link.ui

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import io.enode.link.R

/**
 * A dialog that can be used to display a progress bar and a list of Bluetooth devices.
 */
class BluetoothDialog : DialogFragment() {
  private lateinit var adapter: BluetoothDeviceAdapter

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val title = arguments?.getString(intentTitle) ?: ""
    adapter = BluetoothDeviceAdapter(requireActivity(), R.layout.bt_device_item)
    // Not cancelable, so the dialog closes only through a device tap or Close. Both reach the
    // callback, and Close passes null.
    isCancelable = false
    return requireActivity().let { activity ->
      val builder = AlertDialog.Builder(activity)
      builder.setTitle(title)
        .setAdapter(adapter, BluetoothDialogClickListener(this, 0))
        .setPositiveButton("Close", BluetoothDialogClickListener(this, 1))
      // Devices that arrived before the adapter existed are loaded now and the cache is emptied.
      // With no cache, the spinner view is shown instead of a list.
      deviceCache?.let {
        adapter.updateData(it)
        deviceCache = setOf()
        builder.create()
      }
        ?: builder.setView(R.layout.view_linkkit_spinner).create()
    }
  }

  fun updateItems(devices: Set<ScanResult>){
    try {
      // Before onCreateDialog runs there is no adapter, so devices are held, added to any set
      // held earlier.
      if (::adapter.isInitialized) adapter.updateData(devices) else deviceCache = deviceCache.orEmpty() + devices
    } catch (e: Exception) {
      Log.e("BluetoothDialog", "Failed to update BluetoothDialog items", e)
    }
  }

  fun showProgressBar(){
    dialog?.findViewById<ProgressBar>(R.id.linkkitProgressBar)?.visibility = View.VISIBLE
  }

  fun hideProgressBar(){
    dialog?.findViewById<ProgressBar>(R.id.linkkitProgressBar)?.visibility = View.INVISIBLE
  }

  private fun onDeviceClick(res: ScanResult?) {
    dismiss()
    callback(res)
  }

  @Keep
  companion object {
    /**
     * This lives in the companion, so the latest newInstance call sets the callback for every
     * instance.
     */
    private var callback: (ScanResult?) -> Unit = {}

    private const val intentTitle = "title"

    /**
     * This method creates a new instance of BluetoothDialog.
     * @param title The title of the dialog.
     * @param onSelect A function that will be called when a device is selected.
     * @return A new instance of BluetoothDialog.
     */
    fun newInstance(title: String, onSelect: (ScanResult?) -> Unit = {}): BluetoothDialog {
      callback = onSelect
      val dialog = BluetoothDialog()
      val args = Bundle()
      args.putString(intentTitle, title)
      dialog.arguments = args

      return dialog
    }

    /**
     * Called by BluetoothDialogClickListener when the device at [which] is tapped.
     */
    @JvmStatic
    fun onDeviceSelected(dialog: BluetoothDialog, dialogInterface: DialogInterface?, which: Int) {
      dialog.onDeviceClick(dialog.adapter.getItem(which))
    }

    /**
     * Called by BluetoothDialogClickListener when Close is tapped.
     */
    @JvmStatic
    fun onCloseClicked(dialog: BluetoothDialog, dialogInterface: DialogInterface?, which: Int) {
      dialog.onDeviceClick(null)
    }
  }

  private var deviceCache: Set<ScanResult>? = null
}
