/*
 * Checks printing end to end through the activity: the Bluetooth device dialog, automatic
 * connection to a saved paired printer, USB printers coming and going, and the bytes a bill turns
 * into. Bluetooth output is read from the shadow socket the printer device gives for the spp UUID,
 * USB output from the outgoing stream of the activity's private usbConnection, and drain turns
 * both into text while the printing thread runs. Connected state is checked three ways:
 * printerStatus on the bridge, the floating button's colour, and toasts. When a USB printer and a
 * Bluetooth printer are both connected, bills go over USB.
 */
package com.pos.posbill

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Base64
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrinterTest {

    /**
     * UUID the printer socket is opened with; btSink and the destroy test ask the device for a
     * socket with it to reach the one the app uses.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val printer = bluetoothPrinter()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Floating button tint while no printer is connected; green is the tint once one is.
     */
    private val blue = 0xFF1976D2.toInt()
    private val green = 0xFF4CAF50.toInt()

    @Before
    fun setUp() {
        setOnline(true)
        pair(printer)
    }

    private fun dialogList(id: Int) = ShadowDialog.getLatestDialog().findViewById<ListView>(id)
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(id)
    private fun dialogStatus() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvStatus).text.toString()
    private fun btSink() = shadowOf(printer.createRfcommSocketToServiceRecord(spp)).outputStreamSink

    /** Starts the app with the paired printer saved, so that it connects at start. */
    private fun startWithSavedPrinter(): ActivityController<MainActivity> {
        grantBluetooth()
        printerPrefs.edit().putString("bt", printer.address).commit()
        val controller = start()
        // Waiting for the connect toast ensures the background connection has finished before any
        // test uses it.
        waitFor { ShadowToast.showedToast("Connected: POS-58") }
        return controller
    }
    private fun launchWithSavedPrinter() = startWithSavedPrinter().get()

    private fun usbPrinter(name: String) = usbDevice(name, 0x0416, UsbConstants.USB_CLASS_PRINTER)
    /**
     * Reads the activity's private usbConnection field through reflection; the cast fails if no
     * USB printer has connected.
     */
    private fun usbConnection(activity: MainActivity) = MainActivity::class.java.getDeclaredField("usbConnection")
        .apply { isAccessible = true }.get(activity) as UsbDeviceConnection

    @Test
    fun bluetoothDialogListsScansConnectsAndDisconnects() {
        grantBluetooth()
        val activity = launch()
        activity.fab.performClick()
        assertEquals("● Not Connected", dialogStatus())
        assertEquals("POS-58\n00:11:22:33:44:55", dialogList(R.id.listPaired).adapter.getItem(0))

        dialogButton(R.id.btnScan).performClick()
        assertTrue(adapter.isDiscovering)
        val found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        idle()
        // The found device has no name, so its address fills both lines of the entry.
        assertEquals("66:77:88:99:AA:BB\n66:77:88:99:AA:BB", dialogList(R.id.listAvailable).adapter.getItem(0))
        // The refreshed dialog goes on taking what the scan finds
        val next = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:CC")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, next))
        idle()
        // A second find broadcast after the dialog refreshed still lands in the list, giving two
        // entries.
        assertEquals(2, dialogList(R.id.listAvailable).adapter.count)

        dialogList(R.id.listPaired).performItemClick(null, 0, 0)
        waitFor { ShadowToast.showedToast("Connected: POS-58") }
        assertEquals("bt", activity.bridge.printerStatus())
        assertEquals(green, activity.fabColor)
        assertEquals(printer.address, printerPrefs.getString("bt", null))

        // Reopening through the bridge shows the connected state and a check mark on the printer's
        // entry.
        activity.bridge.openSettings()
        idle()
        assertEquals("● Connected: POS-58", dialogStatus())
        assertEquals("POS-58\n00:11:22:33:44:55 ✔ Connected", dialogList(R.id.listPaired).adapter.getItem(0))
        dialogButton(R.id.btnDisconnect).performClick()
        idle()
        assertEquals("none", activity.bridge.printerStatus())
        assertEquals(blue, activity.fabColor)
    }

    @Test
    fun bluetoothDialogChecksPermissionsAndAdapter() {
        val activity = launch()
        activity.fab.performClick()
        // Without permissions the button asks for both Bluetooth permissions and opens no dialog.
        assertEquals(listOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(null, ShadowDialog.getLatestDialog())

        grantBluetooth()
        shadowOf(adapter).setEnabled(false)
        activity.fab.performClick()
        assertEquals("Please enable Bluetooth first", ShadowToast.getTextOfLatestToast())

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch().fab.performClick()
        assertEquals("Bluetooth not supported", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedPairedPrinterConnectsAtStartAndIsReleasedAtDestroy() {
        val controller = startWithSavedPrinter()
        val activity = controller.get()
        assertEquals("bt", activity.bridge.printerStatus())
        // A Bluetooth printer reports width 384 and 32 columns.
        assertEquals(384, activity.bridge.getPrinterWidth())
        assertEquals(32, activity.bridge.getPrinterCols())

        val socket = printer.createRfcommSocketToServiceRecord(spp)
        assertTrue(socket.isConnected)
        // Pausing, stopping and destroying the activity closes the socket it opened.
        controller.pause().stop().destroy()
        assertFalse(socket.isConnected)
    }

    @Test
    fun printTestSendsTheTestBill() {
        val activity = launchWithSavedPrinter()
        activity.fab.performClick()
        dialogButton(R.id.btnPrintTest).performClick()
        // drain starts before the wait for the toast so it reads while the print runs; it returns
        // once the closing cut arrives.
        val sent = drain(btSink())
        waitFor { ShadowToast.showedToast("Test printed!") }
        // Checks the opening bytes, the TEST BILL line with the sequences around it, and the
        // closing cut.
        assertTrue(sent.startsWith("\u001B@"))
        assertTrue(sent.contains("\u001D!\u0011TEST BILL\n\u001D!\u0000"))
        assertTrue(sent.endsWith("\u001DV\u0001"))
    }

    @Test
    fun usbPrinterConnectsWithPermissionAndDetaches() {
        val attached = usbPrinter("/dev/bus/usb/001/002")
        shadowOf(usbManager).addOrUpdateUsbDevice(attached, true)
        val activity = launch()
        waitFor { ShadowToast.showedToast("USB Printer Connected") }
        assertEquals("usb", activity.bridge.printerStatus())
        // A USB printer reports width 576 and 48 columns, wider than the Bluetooth one.
        assertEquals(576, activity.bridge.getPrinterWidth())
        assertEquals(48, activity.bridge.getPrinterCols())
        assertEquals(green, activity.fabColor)

        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, attached))
        idle()
        assertEquals("none", activity.bridge.printerStatus())
        activity.bridge.printFull("", "[LEFT]Tea", "")
        idle()
        assertEquals("No printer connected", ShadowToast.getTextOfLatestToast())

        // A printer plugged in without permission asks for it, and connects once it is granted
        val plugged = usbPrinter("/dev/bus/usb/001/003")
        shadowOf(usbManager).addOrUpdateUsbDevice(plugged, false)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged))
        // The attach broadcast makes the app request permission; denying it leaves the status at
        // none.
        answerUsbPermission(plugged, false)
        idle()
        assertEquals("USB permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals("none", activity.bridge.printerStatus())

        answerUsbPermission(plugged, true)
        waitFor { activity.bridge.printerStatus() == "usb" }
    }

    @Test
    fun printFullPrintsTheBillOverUsbElseBluetooth() {
        val usb = usbPrinter("/dev/bus/usb/001/002")
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true)
        val activity = launchWithSavedPrinter()
        waitFor { activity.bridge.printerStatus() == "usb" }

        val png = ByteArrayOutputStream()
        // A 20 by 10 PNG, encoded as Base64 without line breaks, is passed as the logo.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val logo = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        // One line for each tag the bill format uses here, plus an untagged line, which prints
        // like [LEFT].
        val bill = listOf("[DLINE]", "[LINE]", "[TITLE]Shop", "[BOLD]Bill 7", "[CENTER]GST 123",
            "[ROW]Tea x2|40.00", "[LEFT]Thanks", "Visit again").joinToString("\n")
        val upi = "upi://pay?pa=shop@upi"

        fun assertBill(sent: String, widthBytes: Int, cols: Int, qrSize: Int) {
            // widthBytes is the printer width divided by 8: 576 / 8 = 72 over USB, 384 / 8 = 48
            // over Bluetooth.
            assertTrue(sent.startsWith("\u001B@\u001Ba\u0001\u001Dv0\u0000" + widthBytes.toChar() + "\u0000"))
            // Expected bytes of each bill line in order; [DLINE] and [LINE] fill the full column
            // count with = and -, and [ROW] pads between its two parts to exactly cols, so over
            // USB 6 + 37 + 5 = 48 characters.
            val lines = listOf("\u001Ba\u0000" + "=".repeat(cols) + "\n",
                "\u001Ba\u0000" + "-".repeat(cols) + "\n",
                "\u001Ba\u0001\u001BE\u0001\u001D!\u0011Shop\n\u001D!\u0000\u001BE\u0000",
                "\u001Ba\u0001\u001BE\u0001Bill 7\n\u001BE\u0000",
                "\u001Ba\u0001GST 123\n",
                "\u001Ba\u0000Tea x2" + " ".repeat(cols - 11) + "40.00\n",
                "\u001Ba\u0000Thanks\n",
                "\u001Ba\u0000Visit again\n")
            assertTrue(sent.contains(lines.joinToString("")))
            // The QR block carries qrSize, 7 over USB and 5 over Bluetooth, and a length of the
            // link plus 3; the link here is 21 characters, so 24.
            assertTrue(sent.contains("\u001D(k\u0004\u00001A2\u0000\u001D(k\u0003\u00001C" + qrSize.toChar() +
                "\u001D(k\u0003\u00001E1\u001D(k" + (upi.length + 3).toChar() + "\u00001P0" + upi + "\u001D(k\u0003\u00001Q0"))
            assertTrue(sent.endsWith("\u001DV\u0001"))
        }

        // The stream is taken before printing so it holds everything the print writes.
        val usbOut = shadowOf(usbConnection(activity)).outgoingDataStream
        activity.bridge.printFull(logo, bill, upi)
        assertBill(drain(usbOut), 72, 48, 7)
        waitFor { ShadowToast.showedToast("Bill Printed ✔") }
        // While USB is connected nothing goes to the Bluetooth socket.
        assertFalse(btSink().available() > 0)

        ShadowToast.reset()
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        idle()
        activity.bridge.printFull(logo, bill, upi)
        // After the USB printer detaches, the same bill goes to the saved Bluetooth printer at its
        // own width.
        assertBill(drain(btSink()), 48, 32, 5)
        waitFor { ShadowToast.showedToast("Bill Printed ✔") }
    }
}
