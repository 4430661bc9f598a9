/*
 * Shared helpers for the Robolectric tests: they stage network, Bluetooth and USB state through
 * shadows, start MainActivity, reach its views and bridge, and let the main looper run while the
 * app's own threads work. waitFor is the spine: drain and answerUsbPermission are built on it, and
 * tests use it to wait on toasts and printer status, each wait bounded by a ten-second limit.
 */
package com.pos.posbill

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.IOException
import java.io.InputStream

/**
 * Address the tests expect the activity to load in its WebView.
 */
const val WEB_POS = "https://webapp.example"

val app get() = RuntimeEnvironment.getApplication()
val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!
val usbManager get() = app.getSystemService(UsbManager::class.java)!!

/** Gives the active network the capabilities of a working connection, or of none. */
fun setOnline(online: Boolean) {
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Offline still leaves an active network with the internet capability; only the validated
    // capability is withheld.
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
}

/**
 * setup drives the activity through create, start and resume, so its views and the bridge exist on
 * return.
 */
fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
fun launch(): MainActivity = start().get()

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
val MainActivity.fab: FloatingActionButton get() = findViewById(R.id.fabBluetooth)
val MainActivity.fabColor get() = fab.backgroundTintList!!.defaultColor
/**
 * The object registered as window.Android, cast to the activity's bridge type.
 */
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JSBridge

/** The "printer" preferences, where the saved Bluetooth printer's address stands under "bt". */
val printerPrefs get() = app.getSharedPreferences("printer", Context.MODE_PRIVATE)

fun bluetoothPrinter() = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("POS-58") }

/** Turns Bluetooth on with [devices] paired. */
fun pair(vararg devices: BluetoothDevice) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    // Replaces the bonded set, so calling with no devices leaves nothing paired.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())
}

fun grantBluetooth() =
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper while the code's own threads work, until [done]. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each turn runs pending main-thread work before testing done, so results posted back from
        // worker threads get delivered.
        idle()
        if (done()) return
        // The failure message includes the latest toast text to show what the app last reported.
        check(System.currentTimeMillis() < end) { "timed out " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
        Thread.sleep(10)
    }
}

/** Reads what a printer receives while the code's thread prints, up to the closing cut; as text, a char a byte. */
fun drain(input: InputStream): String {
    // StringBuffer because the reader thread appends while waitFor reads it on the test thread.
    val sent = StringBuffer()
    Thread {
        try {
            while (true) sent.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        } catch (_: IOException) {}
    }.apply { isDaemon = true }.start()
    waitFor { sent.endsWith("\u001DV\u0001") }
    return sent.toString()
}

/** A USB device with one interface of [interfaceClass] and one bulk-out endpoint. */
fun usbDevice(name: String, vendorId: Int, interfaceClass: Int): UsbDevice {
    val iface = UsbInterface(0, 0, "iface", interfaceClass, 0, 0)
    // One bulk endpoint, direction out, endpoint number 1, with 64-byte packets.
    iface.setEndpoints(arrayOf(UsbEndpoint(UsbConstants.USB_DIR_OUT or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val config = UsbConfiguration(1, "config", 0, 0)
    config.setInterfaces(arrayOf(iface))
    return UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "product", "1.0", arrayOf(config), "1",
        false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "1"
    })
}

/** Answers the app's request for permission to use [device], as the system does once the user chooses. */
fun answerUsbPermission(device: UsbDevice, granted: Boolean) {
    var request: PendingIntent? = null
    waitFor {
        // FLAG_NO_CREATE returns only an existing pending intent, so the loop waits until the app
        // has asked for this device's permission with the same action and request code.
        request = PendingIntent.getBroadcast(app, device.deviceId and 0xFFFF, Intent("com.pos.posbill.USB_PERMISSION"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        request != null
    }
    // The shadow's permission state is set before the broadcast so the app sees the same answer if
    // it checks the manager.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, granted)
    request!!.send(app, 0,
        Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
}
