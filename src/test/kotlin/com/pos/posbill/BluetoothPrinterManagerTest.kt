/*
 * Checks the Bluetooth printer manager on a plain activity: choosing a paired device from its
 * dialog, reconnecting to the saved printer, forgetting it, and the toast shown for each missing
 * precondition. Every test builds fresh managers whose callback adds the device it connects to
 * into one shared list, so assertions on that list count connections across all managers in a
 * test.
 */
package com.pos.posbill

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterManagerTest {

    private val printer = bluetoothPrinter()
    /**
     * Collects every device handed to a manager's connect callback; nothing clears it within a
     * test.
     */
    private val connected = mutableListOf<BluetoothDevice>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun pairPrinter(vararg devices: BluetoothDevice) {
        grantBluetooth()
        pair(*devices)
    }

    private fun manager() = BluetoothPrinterManager(activity) { connected += it }

    @Test
    fun pickingAPairedDeviceSavesItAndConnects() {
        pairPrinter(printer)
        manager().showDeviceDialog()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("POS-58\n00:11:22:33:44:55", dialog.items.single())
        dialog.clickOnItem(0)
        assertEquals(listOf(printer), connected)
        assertEquals(printer.address, printerPrefs.getString("bt", null))
        assertEquals("Printer saved: POS-58", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoConnectTakesTheSavedPrinterWhilePairedAndDisconnectForgetsIt() {
        pairPrinter(printer)
        manager().autoConnect()
        // Nothing is saved under "bt" yet, so autoConnect connects nothing even though the printer
        // is paired.
        assertEquals(emptyList<BluetoothDevice>(), connected)

        printerPrefs.edit().putString("bt", printer.address).commit()
        manager().autoConnect()
        assertEquals(listOf(printer), connected)

        // Passing no devices replaces the bonded set with an empty one, so the saved address no
        // longer matches a paired device and the count stays at 1.
        pairPrinter()
        manager().autoConnect()
        assertEquals(1, connected.size)

        manager().disconnect()
        assertNull(printerPrefs.getString("bt", null))
        assertEquals("Saved printer removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dialogSaysWhatIsMissing() {
        // Each step changes one condition from the step before and expects that condition's toast;
        // the final check shows none of the four calls opened the device dialog.
        manager().showDeviceDialog()
        assertEquals("Bluetooth permission not granted", ShadowToast.getTextOfLatestToast())

        pairPrinter()
        manager().showDeviceDialog()
        assertEquals("No paired devices found.\nPair printer in Bluetooth Settings first.", ShadowToast.getTextOfLatestToast())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        manager().showDeviceDialog()
        assertEquals("Please enable Bluetooth first", ShadowToast.getTextOfLatestToast())

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        manager().showDeviceDialog()
        assertEquals("Bluetooth not supported", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
