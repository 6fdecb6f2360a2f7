/*
 * Shows Bluetooth LE scan results as a list, one row per result, inflating the given layout and
 * putting the device name into its device_name text view; updateData adds results without clearing
 * earlier ones.
 */
package io.enode.link.ui

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.annotation.LayoutRes

import io.enode.link.R

class BluetoothDeviceAdapter(
  context: Context,
  @LayoutRes private val layoutResource: Int
) : ArrayAdapter<ScanResult>(context, layoutResource, ArrayList()) {
  @SuppressLint("MissingPermission")
  override fun getView(
    position: Int,
    convertView: View?,
    parent: ViewGroup): View {
    // Reuses the recycled row when the list passes one and inflates the layout only when
    // convertView is null.
    val view =
      convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)
    val textView = view.findViewById<TextView>(R.id.device_name)
    val item = getItem(position)
    val device = item?.device
    // A result with no device, or a device that reports no name, shows as "Unknown Device".
    val name = device?.name ?: "Unknown Device"
    textView.text = name

    return view
  }

  /**
   * Appends the set after the results already held, so a result passed in two calls is listed
   * twice; the set only removes duplicates within one call.
   */
  fun updateData(newDevices: Set<ScanResult>) {
    addAll(newDevices)
    notifyDataSetChanged()
  }
}
