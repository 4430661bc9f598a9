/*
 * Remembers one chosen paired Bluetooth printer by saving its address in the "printer" shared
 * preferences, and hands the matching BluetoothDevice to the onConnect callback. showDeviceDialog
 * lets the user pick from the bonded devices and saves that choice. autoConnect later looks the
 * saved address up among the bonded devices, and disconnect clears it. The class never opens a
 * socket itself: everything after choosing a device is left to onConnect.
 */
package com.pos.posbill

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat

class BluetoothPrinterManager(
    private val context: Context,
    private val onConnect: (BluetoothDevice) -> Unit
) {

    companion object {
        private const val PREF_BT_ADDRESS = "bt"
    }

    /**
     * Null on hardware without Bluetooth; showDeviceDialog reports this with a toast, while
     * autoConnect just returns.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val prefs = context.getSharedPreferences("printer", Context.MODE_PRIVATE)

    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 on
    private fun hasPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    // Lets the user pick one of the paired devices and saves it as the printer
    fun showDeviceDialog() {
        if (adapter == null) {
            Toast.makeText(context, "Bluetooth not supported", Toast.LENGTH_SHORT).show()
            return
        }

        if (!hasPermission()) {
            Toast.makeText(context, "Bluetooth permission not granted", Toast.LENGTH_SHORT).show()
            return
        }

        if (!adapter.isEnabled) {
            Toast.makeText(context, "Please enable Bluetooth first", Toast.LENGTH_SHORT).show()
            return
        }

        // Copied into a list so that the index the dialog reports points to the same device as the
        // names array built from it.
        val devices = adapter.bondedDevices.toList()

        if (devices.isEmpty()) {
            Toast.makeText(context,
                "No paired devices found.\nPair printer in Bluetooth Settings first.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Name and address of each device, the saved one marked
        val names = devices.map { device ->
            val isSaved = device.address == prefs.getString(PREF_BT_ADDRESS, null)
            val savedTag = if (isSaved) " (Saved)" else ""
            "${device.name ?: "Unknown Device"}\n${device.address}$savedTag"
        }.toTypedArray()

        AlertDialog.Builder(context)
            .setTitle("Select Bluetooth Printer")
            .setItems(names) { _, index ->
                val selectedDevice = devices[index]

                // Overwrites any earlier choice before onConnect runs, so the next autoConnect
                // picks this device.
                prefs.edit()
                    .putString(PREF_BT_ADDRESS, selectedDevice.address)
                    .apply()

                onConnect(selectedDevice)
                Toast.makeText(context, "Printer saved: ${selectedDevice.name}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Connects to the saved printer if it is still paired
    fun autoConnect() {
        // Fails silently, with no toast and no callback, and unlike the dialog it does not check
        // whether Bluetooth is enabled.
        if (!hasPermission()) return

        val address = prefs.getString(PREF_BT_ADDRESS, null) ?: return

        val devices = adapter?.bondedDevices ?: return
        // If the printer has been unpaired since it was saved, nothing happens and the stale
        // address stays stored.
        val savedDevice = devices.firstOrNull { it.address == address }
        if (savedDevice != null) {
            onConnect(savedDevice)
        }
    }

    // Forgets the saved printer
    fun disconnect() {
        // Only the stored address is removed; nothing that onConnect set up is closed here.
        prefs.edit().remove(PREF_BT_ADDRESS).apply()
        Toast.makeText(context, "Saved printer removed", Toast.LENGTH_SHORT).show()
    }
}
