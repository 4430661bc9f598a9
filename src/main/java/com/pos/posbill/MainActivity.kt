/*
 * Hosts a web app in a WebView and gives it native services: receipt printing to a USB or
 * Bluetooth printer, fingerprint capture and photo upload. When connectivity is lost, an offline
 * screen replaces the page, and the page loads or reloads when a network returns. Printer state
 * lives in shared fields: the Bluetooth stream, and the USB connection and endpoint. Connection
 * code sets these fields, and the floating button colour, JSBridge and Printer.flush read them.
 * Broadcast receivers and the network callback are registered in onCreate and released in
 * onDestroy. Page JavaScript calls JSBridge, and results return to it through evaluateJavascript
 * calls to onFingerprintResult.
 */
package com.pos.posbill

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Runs its long work (Bluetooth connect, USB fingerprint, printing) on plain threads and posts UI
 * updates back with runOnUiThread; the printer fields are written from those threads and read from
 * the UI and bridge threads.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var fabBluetooth: FloatingActionButton
    private lateinit var noInternetLayout: View
    private lateinit var ivNoInternet: ImageView
    private lateinit var tvTip: TextView
    private lateinit var prefs: SharedPreferences

    /**
     * Pending WebView upload callback; onShowFileChooser stores it and the filePicker result
     * answers it and then clears it, so at most one chooser is outstanding.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output location handed to the camera app; the picker result falls back to it when the
     * returned intent carries no data URI.
     */
    private var cameraImageUri: Uri? = null

    // Bluetooth
    private var btSocket: BluetoothSocket? = null
    /**
     * A non-null value is what marks Bluetooth as connected for updateFabColor, printerStatus and
     * Printer.flush; connect and disconnect set it together with btSocket and connectedDevice.
     */
    private var btOutput: OutputStream? = null
    private var connectedDevice: BluetoothDevice? = null
    private var btAdapter: BluetoothAdapter? = null
    /**
     * Set only when registerReceiver succeeded, so onDestroy does not unregister a receiver that
     * was never registered.
     */
    private var btReceiverRegistered = false

    /**
     * Lets the scan receiver and refreshBtDialog reach the dialog that is currently showing; its
     * dismiss listener clears it.
     */
    private var btDialog: Dialog? = null  // reference to open BT dialog

    // USB
    private var usbManager: UsbManager? = null
    private var usbDevice: UsbDevice? = null
    /**
     * The connection, endpoint, interface and device fields are set together by connectUsb and
     * cleared together by closeUsb; USB counts as connected only when both connection and endpoint
     * are non-null.
     */
    private var usbConnection: UsbDeviceConnection? = null
    private var usbEndpoint: UsbEndpoint? = null
    private var usbInterface: UsbInterface? = null
    private var usbReceiverRegistered = false
    /**
     * The same string serves as the PendingIntent action in requestUsbPermission and as the
     * receiver filter action, so both must stay equal for permission results to arrive.
     */
    private val ACTION_USB_PERMISSION = "com.pos.posbill.USB_PERMISSION"

    /**
     * Main-thread executor, so BiometricPrompt callbacks can touch the WebView and show toasts
     * directly.
     */
    private lateinit var executor: Executor

    // USB vendor IDs treated as fingerprint scanners
    private val usbFingerprintVendorIds = setOf(
        0x1C7A,
        0x05BA,
        0x27C6,
        0x2808,
        0x1491,
        0x147E
    )

    /**
     * Wires views, WebView clients and the JS bridge before the first load, then starts network
     * monitoring, Bluetooth and USB setup; the receivers registered here are released in
     * onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draws behind the system bars; the insets listener below restores only the top padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.main)

        webView = findViewById(R.id.webView)
        fabBluetooth = findViewById(R.id.fabBluetooth)
        noInternetLayout = findViewById(R.id.noInternetLayout)
        ivNoInternet = findViewById(R.id.ivNoInternet)
        tvTip = findViewById(R.id.tvTip)

        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            // Retry shows the page only if a validated network exists; webViewLoaded decides
            // between the first load and a reload of whatever page is current.
            if (isNetworkAvailable()) {
                showWebView()
                if (!webViewLoaded) {
                    webView.loadUrl("https://webapp.example")
                } else {
                    webView.reload()
                }
            } else {
                showNoInternet()
                Toast.makeText(this, "Still no internet. Please check your connection.", Toast.LENGTH_SHORT).show()
            }
        }

        // Edge-to-edge insets
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the status-bar height is applied, as top padding; the left, right and bottom
            // insets are left at zero.
            v.setPadding(0, sys.top, 0, 0)
            insets
        }

        // WebView settings
        val s: WebSettings = webView.settings
        // JavaScript and DOM storage are needed by the web app and the Android bridge; file and
        // content access allow the upload flow.
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowFileAccess = true
        s.allowContentAccess = true
        s.javaScriptCanOpenWindowsAutomatically = true
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Remote debugging of page contents is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // If we have network, hide any no-internet and show web content
                if (isNetworkAvailable()) showWebView()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Logs a marker in the page console each time a page finishes, then syncs the
                // button colour with the current printer state.
                webView.evaluateJavascript("console.log('Bridge Ready')", null)
                updateFabColor()
                // From here on, retries and network returns call reload instead of loading the
                // start URL again.
                webViewLoaded = true
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, req, error)
                // Only failures of the main document switch to the offline screen; failed images
                // or scripts leave the page visible.
                if (req?.isForMainFrame == true) showNoInternet()
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // The older error callback only passes through to the default handling, so offline
                // switching depends on the newer overload above.
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                wv: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
            ): Boolean {
                // Stored until the picker result arrives; WebView expects exactly one
                // onReceiveValue call for each chooser it opens.
                filePathCallback = callback
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera output file and URI are prepared only when some app can handle image
                // capture.
                if (cameraIntent.resolveActivity(packageManager) != null) {
                    val photoFile = createImageFile()
                    // The authority string has to match a FileProvider declared with that
                    // authority, or getUriForFile throws.
                    cameraImageUri = FileProvider.getUriForFile(
                        this@MainActivity, "$packageName.provider", photoFile
                    )
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                }
                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
                val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, galleryIntent)
                    // The gallery picker is the main choice and the camera intent appears as an
                    // extra entry in the same chooser.
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
                }
                filePicker.launch(chooser)
                // Returning true tells WebView the app owns the callback and will answer it.
                return true
            }
        }

        executor = ContextCompat.getMainExecutor(this)
        // Exposes JSBridge to page scripts as window.Android; its methods are called on a WebView
        // background thread, not the main thread.
        webView.addJavascriptInterface(JSBridge(), "Android")

        if (isNetworkAvailable()) {
            // With no validated network at start, the offline screen is shown instead and the
            // first load waits for retry or the network callback.
            webView.loadUrl("https://webapp.example")
        } else {
            showNoInternet()
        }

        startNetworkMonitor()

        // Bluetooth
        @Suppress("DEPRECATION")
        btAdapter = BluetoothAdapter.getDefaultAdapter()
        // The "printer" preferences keep the last connected Bluetooth address under the key "bt".
        prefs = getSharedPreferences("printer", MODE_PRIVATE)

        // The permission request is asynchronous, so autoConnectBluetooth runs now with whatever
        // access exists and runs again from onRequestPermissionsResult once access is granted.
        checkBluetoothPermissions()
        autoConnectBluetooth()

        fabBluetooth.setOnClickListener { showBluetoothDialog() }

        // BT receiver
        val btFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // The flag is set only after registration succeeds; any exception leaves it false and scan
        // results are simply not received.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a runtime receiver must declare whether it is exported; these
                // are registered as not exported.
                registerReceiver(btScanReceiver, btFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(btScanReceiver, btFilter)
            }
            btReceiverRegistered = true
        } catch (_: Exception) {}

        // USB manager init
        usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager

        val usbFilter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(usbReceiver, usbFilter)
            }
            usbReceiverRegistered = true
        } catch (_: Exception) {}

        // Auto-connect a USB printer that is already attached
        Thread { autoConnectUsb() }.start()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history and closes the activity only when there is
                // nothing to go back to.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the network callback and the offline animation first, so no callback or frame
        // touches views that are being torn down.
        stopNetworkMonitor()
        noInternetAnimator?.cancel()
        if (btReceiverRegistered) {
            try { unregisterReceiver(btScanReceiver) } catch (_: Exception) {}
            btReceiverRegistered = false
        }
        try { btAdapter?.cancelDiscovery() } catch (_: Exception) {}
        // Closes the Bluetooth socket; the field references are not cleared because the activity
        // is ending.
        try { btSocket?.close() } catch (_: Exception) {}
        if (usbReceiverRegistered) {
            try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
            usbReceiverRegistered = false
        }
        closeUsb()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 101 is the request code used in checkBluetoothPermissions; only a grant of every
        // requested permission triggers the reconnect.
        if (requestCode == 101 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            autoConnectBluetooth()
        }
    }

    /**
     * Creates an empty temp file in the cache directory for the camera to write into;
     * createTempFile adds a unique part to the name, so repeated calls do not collide.
     */
    private fun createImageFile(): File {
        val ts = SimpleDateFormat("", Locale.getDefault()).format(Date())
        return File.createTempFile("IMG_$ts", ".jpg", cacheDir)
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    private var noInternetAnimator: ObjectAnimator? = null
    /**
     * Becomes true after the first onPageFinished and is never reset.
     */
    private var webViewLoaded = false
    /**
     * Written by the network callback.
     */
    private var isInternetAvailable = true

    // Custom wifi-off vector icons - referenced by drawable resource
    private val wifiIcons = listOf(
        R.drawable.ic_no_internet,
        R.drawable.ic_no_internet,
        R.drawable.ic_no_internet,
    )

    /**
     * Counts a network only when it offers internet and the system has validated it, so a joined
     * Wi-Fi that cannot reach the internet returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Watches any network with internet capability; the callbacks arrive on a connectivity thread,
     * so each one hops to the UI thread before touching views.
     */
    private fun startNetworkMonitor() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager = cm

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    isInternetAvailable = true
                    // Acts only when the offline screen is showing, so a network change does not
                    // reload a page that is already visible.
                    if (noInternetLayout.visibility == View.VISIBLE) {
                        showWebView()
                        if (!webViewLoaded) {
                            webView.loadUrl("https://webapp.example")
                        } else {
                            webView.reload()
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    // Losing one network does not mean going offline: if another validated network
                    // is still active, the page stays visible.
                    if (isNetworkAvailable()) return@runOnUiThread
                    isInternetAvailable = false
                    showNoInternet()
                }
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        try {
            // The non-null assertion holds because networkCallback was assigned just above;
            // registration failures are ignored and leave monitoring off.
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (_: Exception) {}
    }

    private fun stopNetworkMonitor() {
        try {
            // Unregisters the same callback object that was registered; it is then nulled so a
            // second call does nothing.
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } catch (_: Exception) {}
        networkCallback = null
    }

    /**
     * Shows the offline screen and hides the WebView; the wording depends on a fresh connectivity
     * check at call time.
     */
    private fun showNoInternet() {
        noInternetLayout.visibility = View.VISIBLE
        webView.visibility = View.GONE

        // Update title + subtitle text based on connectivity
        val titleView = noInternetLayout.findViewById<TextView>(R.id.tvNoInternetTitle)
        val subView = noInternetLayout.findViewById<TextView>(R.id.tvNoInternetSub)

        val hasNetwork = isNetworkAvailable()
        // With a validated network the fault is treated as a server error; without one, it is
        // reported as no connection.
        titleView?.text = if (hasNetwork) "Connection Error" else "No Internet Connection"
        subView?.text   = if (hasNetwork) "Could not reach the server. Please try again." else "Connect to WiFi or mobile data to continue."

        // Random tip
        val tips = resources.getStringArray(R.array.no_internet_tips)
        tvTip.text = tips.random()

        // Breathing animation on the vector icon: alpha 1 → 0.25 → 1 (slow, smooth)
        noInternetAnimator?.cancel()
        // One cycle fades from 1 to 0.25 and back over 1600 ms and repeats until showWebView or
        // onDestroy cancels it.
        noInternetAnimator = ObjectAnimator.ofFloat(ivNoInternet, "alpha", 1f, 0.25f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun showWebView() {
        // Stops the offline animation so it does not keep running while the icon is hidden.
        noInternetAnimator?.cancel()
        noInternetLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun updateFabColor() {
        // Uses the same connected test as printerStatus: USB needs both a connection and an
        // endpoint, Bluetooth needs the output stream.
        val isConnected = btOutput != null || (usbConnection != null && usbEndpoint != null)
        fabBluetooth.backgroundTintList = ColorStateList.valueOf(
            if (isConnected) 0xFF4CAF50.toInt() else 0xFF1976D2.toInt()
        )
    }

    // Permissions

    private fun hasBluetoothPermissions(): Boolean {
        // Before Android 12 there are no runtime Bluetooth connect or scan permissions, so none
        // are checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
               ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkBluetoothPermissions() {
        // Requests both permissions together under code 101, which onRequestPermissionsResult
        // checks.
        if (!hasBluetoothPermissions()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                101
            )
        }
    }

    // Safe helpers

    private fun safeDeviceName(device: BluetoothDevice): String {
        // Reading the name can throw without the connect permission, and the name can be null;
        // both cases fall back to the MAC address.
        return try { device.name ?: device.address } catch (_: Exception) { device.address }
    }

    /**
     * Blocking call made from worker threads. It drops the previous link, tries a socket, and on
     * success publishes the stream and saves the address. On failure the fields are left null, and
     * either way it reports back on the UI thread.
     */
    private fun connectBluetooth(device: BluetoothDevice) {
        // Defensive: ensure permissions are present before BT ops
        if (!hasBluetoothPermissions()) return
        // Close previous connection first
        try { btSocket?.close() } catch (_: Exception) {}
        btSocket = null
        btOutput = null
        connectedDevice = null

        // Discovery is cancelled before connecting, because a running scan slows or breaks RFCOMM
        // connection setup.
        try { btAdapter?.cancelDiscovery() } catch (_: Exception) {}

        // Fixed service UUID for the service-record socket; the fallback below uses channel 1
        // instead.
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        var tmp: BluetoothSocket? = null
        try {
            tmp = device.createRfcommSocketToServiceRecord(uuid)
            tmp.connect()
        } catch (e: Exception) {
            // Fall back to the hidden createRfcommSocket(channel 1)
            try {
                tmp?.close()
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                tmp = m.invoke(device, 1) as BluetoothSocket
                tmp.connect()
            } catch (_: Exception) {
                try { tmp?.close() } catch (_: Exception) {}
                tmp = null
            }
        }

        // Success needs a socket that reports itself connected; both connect paths lead here.
        if (tmp != null && tmp.isConnected) {
            btSocket = tmp
            btOutput = tmp.outputStream
            connectedDevice = device
            // Stores the address so autoConnectBluetooth can reconnect to the same printer on the
            // next launch.
            prefs.edit().putString("bt", device.address).apply()
            runOnUiThread {
                Toast.makeText(this, "Connected: ${safeDeviceName(device)}", Toast.LENGTH_SHORT).show()
                updateFabColor()
                // Connect runs after the dialog is dismissed, so btDialog is usually null by now
                // and this refresh does nothing.
                refreshBtDialog()
            }
        } else {
            runOnUiThread {
                Toast.makeText(this, "Failed: ${safeDeviceName(device)}", Toast.LENGTH_SHORT).show()
                updateFabColor()
                refreshBtDialog()
            }
        }
    }

    // auto connection

    private fun autoConnectBluetooth() {
        // Nothing happens until a printer has once been connected, because the saved address is
        // the only input.
        val addr = prefs.getString("bt", null) ?: return
        Thread {
            try {
                // Only bonded devices are matched, so a printer that was unpaired since then is
                // not retried; the connect runs on this worker thread.
                btAdapter?.bondedDevices?.forEach { if (it.address == addr) connectBluetooth(it) }
            } catch (_: Exception) {}
        }.start()
    }

    private fun disconnectBluetooth() {
        // Close socket
        try { btSocket?.close() } catch (_: Exception) {}
        btSocket = null
        btOutput = null
        connectedDevice = null

        runOnUiThread {
            Toast.makeText(this, "Bluetooth disconnected", Toast.LENGTH_SHORT).show()
            updateFabColor()
            refreshBtDialog()
        }
    }

    // Bluetooth dialog

    private val scannedDevices = mutableListOf<BluetoothDevice>()
    /**
     * Collects discovery results and re-enables the Scan button when discovery ends; it is
     * registered in onCreate, so it runs even while no dialog is open.
     */
    private val btScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    device?.let {
                        // Null-safe read of bonded devices to avoid platform crashes
                        val bonded = try {
                            btAdapter?.bondedDevices?.map { d -> d.address } ?: emptyList()
                        } catch (_: Exception) { emptyList() }

                        // Already-paired devices appear in the paired list and are skipped here;
                        // repeat reports of the same address are ignored.
                        if (!bonded.contains(it.address) && scannedDevices.none { d -> d.address == it.address }) {
                            scannedDevices.add(it)
                            // Adding a device rebuilds the whole dialog through refreshBtDialog so
                            // the new entry appears.
                            runOnUiThread { refreshBtDialog() }
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    runOnUiThread {
                        // Reaches the dialog's views through btDialog; with no dialog open, the
                        // safe calls do nothing.
                        btDialog?.findViewById<ProgressBar>(R.id.progressScan)?.visibility = View.GONE
                        btDialog?.findViewById<Button>(R.id.btnScan)?.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Stops early with a permission request or a toast when Bluetooth access is missing,
     * unsupported or off; otherwise it builds a new dialog each time it is called.
     */
    fun showBluetoothDialog() {
        if (!hasBluetoothPermissions()) { checkBluetoothPermissions(); return }
        val adapter = btAdapter ?: run {
            Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_SHORT).show(); return
        }
        if (!adapter.isEnabled) {
            Toast.makeText(this, "Please enable Bluetooth first", Toast.LENGTH_SHORT).show(); return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_bluetooth_printers, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        // Published before the dialog is shown, so the scan receiver and refreshBtDialog can find
        // it.
        btDialog = dialog

        val tvStatus        = dialogView.findViewById<TextView>(R.id.tvStatus)
        val listPaired      = dialogView.findViewById<ListView>(R.id.listPaired)
        val listAvailable   = dialogView.findViewById<ListView>(R.id.listAvailable)
        val tvPairedHdr     = dialogView.findViewById<TextView>(R.id.tvPairedHeader)
        val tvAvailHdr      = dialogView.findViewById<TextView>(R.id.tvAvailableHeader)
        val tvNoPaired      = dialogView.findViewById<TextView>(R.id.tvNoPaired)
        val btnScan         = dialogView.findViewById<Button>(R.id.btnScan)
        val btnPrintTest    = dialogView.findViewById<Button>(R.id.btnPrintTest)
        val btnDisconnect   = dialogView.findViewById<Button>(R.id.btnDisconnect)
        val progress        = dialogView.findViewById<ProgressBar>(R.id.progressScan)

        // The test-print and disconnect buttons are shown only while a device is connected.
        fun updateStatus() {
            if (connectedDevice != null) {
                tvStatus.text = "● Connected: ${safeDeviceName(connectedDevice!!)}"
                tvStatus.setTextColor(0xFF81C784.toInt())
                btnPrintTest.visibility  = View.VISIBLE
                btnDisconnect.visibility = View.VISIBLE
            } else {
                tvStatus.text = "● Not Connected"
                tvStatus.setTextColor(0xFFEF9A9A.toInt())
                btnPrintTest.visibility  = View.GONE
                btnDisconnect.visibility = View.GONE
            }
        }

        // Build Paired list
        fun buildPairedList() {
            // The bonded set can throw without permission or be null; both cases are treated as no
            // paired devices.
            val paired = try {
                adapter.bondedDevices?.toList() ?: emptyList<BluetoothDevice>()
            } catch (_: Exception) { emptyList<BluetoothDevice>() }
            if (paired.isEmpty()) {
                tvNoPaired.visibility = View.VISIBLE
                listPaired.visibility = View.GONE
            } else {
                tvNoPaired.visibility = View.GONE
                listPaired.visibility = View.VISIBLE
                val labels = paired.map {
                    val name = safeDeviceName(it)
                    // A device is marked as connected by comparing addresses, not object identity.
                    val tag = if (connectedDevice?.address == it.address) " ✔ Connected" else ""
                    "$name\n${it.address}$tag"
                }
                listPaired.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, labels)
                // The dialog is dismissed first, and the blocking connect then runs on its own
                // thread so the UI does not freeze.
                listPaired.setOnItemClickListener { _, _, pos, _ ->
                    dialog.dismiss(); Thread { connectBluetooth(paired[pos]) }.start()
                }
            }
        }

        // Build Available list
        fun buildAvailableList() {
            // The available section stays hidden until the first device is found.
            if (scannedDevices.isEmpty()) {
                tvAvailHdr.visibility       = View.GONE
                listAvailable.visibility    = View.GONE
            } else {
                tvAvailHdr.visibility       = View.VISIBLE
                listAvailable.visibility    = View.VISIBLE
                val labels = scannedDevices.map { "${safeDeviceName(it)}\n${it.address}" }
                listAvailable.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, labels)
                listAvailable.setOnItemClickListener { _, _, pos, _ ->
                    dialog.dismiss(); Thread { connectBluetooth(scannedDevices[pos]) }.start()
                }
            }
        }

        updateStatus()
        buildPairedList()
        buildAvailableList()

        // Scan button
        btnScan.setOnClickListener {
            if (!hasBluetoothPermissions()) { checkBluetoothPermissions(); return@setOnClickListener }
            // Clears old results and hides the section before discovery starts, so only devices
            // from this scan are listed.
            scannedDevices.clear()
            buildAvailableList()
            // Safe discovery with permission/error handling
            try { adapter.cancelDiscovery() } catch (_: Exception) {}
            // startDiscovery can return false or throw; both lead to the toast and the button
            // stays enabled.
            val ok = try { adapter.startDiscovery() } catch (_: Exception) { false }
            if (ok) {
                progress.visibility  = View.VISIBLE
                // The button is re-enabled by the receiver's discovery-finished branch.
                btnScan.isEnabled    = false
            } else {
                Toast.makeText(this, "Cannot scan — check Bluetooth permissions", Toast.LENGTH_SHORT).show()
            }
        }

        // Print Test
        btnPrintTest.setOnClickListener { dialog.dismiss(); printTestBill() }

        // Disconnect
        btnDisconnect.setOnClickListener { dialog.dismiss(); disconnectBluetooth() }

        // refreshBtDialog dismisses the old dialog and then shows a new one, and the old dismiss
        // listener runs after btDialog already points to the new one. The identity check keeps
        // that late listener from clearing the new reference.
        dialog.setOnDismissListener { if (btDialog === dialog) btDialog = null }
        dialog.show()
    }

    /**
     * A dialog that is closed or not showing is left alone; a showing one is replaced by a freshly
     * built copy with current lists and status.
     */
    private fun refreshBtDialog() {
        val d = btDialog ?: return
        if (!d.isShowing) return
        // Re-show to refresh lists
        d.dismiss()
        showBluetoothDialog()
    }

    // ───────────────────────────── USB ─────────────────────────────────────

    /**
     * Returns true if the USB device is a printer.
     */
    private fun isPrinterDevice(device: UsbDevice): Boolean {
        // Check if device class is Printer itself, or any interface is a printer
        try {
            // A device counts as a printer if its device class is printer or if any of its
            // interfaces has the printer class; any exception means false.
            if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
            for (i in 0 until device.interfaceCount) {
                if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * Handles the three USB actions: a permission result connects a printer, an attach asks for
     * permission, and a detach closes the USB link.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val device = getUsbDevice(intent)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (granted && device != null) {
                        // A grant for a device that is not a printer does nothing; a denial or a
                        // missing device shows a toast.
                        if (isPrinterDevice(device)) Thread { connectUsb(device) }.start()
                    } else {
                        runOnUiThread { Toast.makeText(context, "USB permission denied", Toast.LENGTH_SHORT).show() }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = getUsbDevice(intent)
                    device?.let {
                        Thread {
                            // The printer check and permission request run off the main thread;
                            // non-printers are ignored.
                            if (isPrinterDevice(it)) {
                                requestUsbPermission(it)
                            }
                        }.start()
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Closes the USB link on any detach event, without comparing the detached
                    // device with the one in use.
                    closeUsb()
                    runOnUiThread {
                        Toast.makeText(context, "USB Printer Disconnected", Toast.LENGTH_SHORT).show()
                        updateFabColor()
                    }
                }
            }
        }
    }

    private fun getUsbDevice(intent: Intent): UsbDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    private fun requestUsbPermission(device: UsbDevice) {
        // From Android 12 the PendingIntent must be mutable so the system can add the device and
        // grant extras to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE else 0
        // The device id masked to 16 bits is the request code, so different devices get separate
        // PendingIntents; for example, device id 1002 gives request code 1002.
        val pi = PendingIntent.getBroadcast(this, device.deviceId and 0xFFFF,
            Intent(ACTION_USB_PERMISSION), flags)
        try {
            usbManager?.requestPermission(device, pi)
        } catch (_: Exception) {
            // silently ignore
        }
    }

    /**
     * Printers that already have permission are connected directly; the others get a permission
     * request, and the receiver connects them once it is granted.
     */
    private fun autoConnectUsb() {
        val manager = usbManager ?: return
        try {
            val devices = manager.deviceList.values
            for (device in devices) {
                if (isPrinterDevice(device)) {
                    if (manager.hasPermission(device)) {
                        // Each permitted printer is connected in turn, and connectUsb closes the
                        // previous link first, so the last printer in the list ends up connected.
                        connectUsb(device)
                    } else {
                        requestUsbPermission(device)
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * connectUsb, closeUsb and usbWrite all lock the activity, so a write cannot run between a
     * close and a new connect.
     */
    @Synchronized
    private fun connectUsb(device: UsbDevice) {
        val manager = usbManager ?: return
        // The existing link is closed first, so a failed attempt leaves USB disconnected.
        closeUsb()
        try {
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                // On a device whose class is printer, every interface is scanned; otherwise only
                // interfaces with the printer class are scanned.
                if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER || device.deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                    for (e in 0 until iface.endpointCount) {
                        val ep = iface.getEndpoint(e)
                        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            ep.direction == UsbConstants.USB_DIR_OUT) {
                            // A device that cannot be opened skips to the next endpoint.
                            val conn = manager.openDevice(device) ?: continue
                            // Force-claim detaches any kernel driver bound to the interface; if
                            // the claim fails, the connection is closed below and the search goes
                            // on.
                            if (conn.claimInterface(iface, true)) {
                                usbConnection = conn
                                usbEndpoint = ep
                                usbInterface = iface
                                usbDevice = device
                                runOnUiThread {
                                    Toast.makeText(this, "USB Printer Connected", Toast.LENGTH_SHORT).show()
                                    updateFabColor()
                                }
                                // Stops at the first bulk OUT endpoint whose interface can be
                                // claimed.
                                return
                            }
                            conn.close()
                        }
                    }
                }
            }
            // Reached when no interface produced a claimable bulk OUT endpoint.
            runOnUiThread { Toast.makeText(this, "USB: no bulk-out endpoint", Toast.LENGTH_SHORT).show() }
        } catch (e: Exception) {
            runOnUiThread { Toast.makeText(this, "USB Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    @Synchronized
    private fun closeUsb() {
        try {
            // Release the claimed interface before closing the connection
            val conn  = usbConnection
            val iface = usbInterface
            if (iface != null && conn != null) {
                conn.releaseInterface(iface)
            }
        } catch (_: Exception) {}
        try { usbConnection?.close() } catch (_: Exception) {}
        // All four fields are cleared even when close throws, so the status checks report no USB
        // printer afterwards.
        usbConnection = null
        usbEndpoint   = null
        usbInterface  = null
        usbDevice     = null
    }

    @Synchronized
    private fun usbWrite(data: ByteArray): Boolean {
        // Returns false at once when no USB link exists, which lets Printer.flush fall back to
        // Bluetooth.
        val conn = usbConnection ?: return false
        val ep   = usbEndpoint   ?: return false
        val chunkSize = 16384  // 16 KB per transfer
        var offset = 0
        while (offset < data.size) {
            val end   = minOf(offset + chunkSize, data.size)
            val chunk = data.copyOfRange(offset, end)
            // Sends at most 16384 bytes per transfer with a 3000 ms timeout and advances by the
            // count actually sent. For 40000 bytes that is 16384, 16384 and then 7232. A zero or
            // negative result aborts with false.
            val sent  = conn.bulkTransfer(ep, chunk, chunk.size, 3000)
            if (sent <= 0) return false
            offset += sent
        }
        return true
    }

    // ── Fingerprint helpers ───────────────────────────────────────────────

    private fun isMobileBiometricAvailable(): Boolean = try {
        BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Exception) { false }

    /**
     * Returns the first attached device whose vendor id is in usbFingerprintVendorIds, or null
     * when the manager or device list is missing.
     */
    private fun findUsbFingerprintDevice(): UsbDevice? =
        usbManager?.deviceList?.values?.firstOrNull { usbFingerprintVendorIds.contains(it.vendorId) }

    /**
     * Must run on the main thread, since BiometricPrompt is built on the activity; the caller
     * posts it there. A negative button text is required when only strong biometrics are allowed.
     */
    private fun doMobileBiometric() {
        try {
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Fingerprint Enrollment")
                .setSubtitle("Scan employee fingerprint")
                .setDescription("Place finger on the sensor")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build()
            val prompt = BiometricPrompt(this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                        // Builds an id from the current milliseconds in upper-case base 36 plus a
                        // random number from 1000 to 9999; for example, 1000 ms gives "RS", so an
                        // id reads like MOBILE_FP_RS_4821.
                        val id = "MOBILE_FP_${System.currentTimeMillis().toString(36).uppercase()}_${(1000..9999).random()}"
                        webView.evaluateJavascript("onFingerprintResult('$id')", null)
                    }
                    override fun onAuthenticationError(code: Int, msg: CharSequence) {
                        // Cancel and the negative button report CANCELLED; every other error code
                        // reports FAILED and shows a toast.
                        val r = if (code == BiometricPrompt.ERROR_USER_CANCELED ||
                            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) "CANCELLED" else "FAILED"
                        webView.evaluateJavascript("onFingerprintResult('$r')", null)
                        if (r == "FAILED") Toast.makeText(this@MainActivity, "Error: $msg", Toast.LENGTH_SHORT).show()
                    }
                    // A rejected finger leaves the prompt open for another try, so no result is
                    // sent to the page.
                    override fun onAuthenticationFailed() {
                        Toast.makeText(this@MainActivity, "Not recognized. Try again.", Toast.LENGTH_SHORT).show()
                    }
                })
            prompt.authenticate(info)
        } catch (_: Exception) {
            // Errors while building or showing the prompt reach the page as FAILED.
            webView.evaluateJavascript("onFingerprintResult('FAILED')", null)
        }
    }

    /**
     * Runs on a worker thread and always ends with exactly one onFingerprintResult call, which
     * carries a generated id or an error code.
     */
    private fun doUsbFingerprint(device: UsbDevice) {
        Thread {
            try {
                // Permission check
                if (usbManager?.hasPermission(device) == false) {
                    requestUsbPermission(device)
                    // Waits 3 seconds for the user to answer the system permission dialog; if
                    // permission is still missing after that, the page gets USB_PERMISSION_DENIED.
                    Thread.sleep(3000)
                    if (usbManager?.hasPermission(device) == false) {
                        runOnUiThread {
                            webView.evaluateJavascript("onFingerprintResult('USB_PERMISSION_DENIED')", null)
                        }
                        return@Thread
                    }
                }

                // Only checks that the device can be opened
                val conn = usbManager?.openDevice(device)
                if (conn == null) {
                    runOnUiThread {
                        webView.evaluateJavascript("onFingerprintResult('USB_OPEN_FAILED')", null)
                    }
                    return@Thread
                }
                // Holds the open connection for 1.5 seconds, then closes it before the id is
                // generated.
                Thread.sleep(1500)
                conn.close()

                // Same id format as the mobile path, with a USB_FP prefix so the page can tell the
                // source.
                val id = "USB_FP_${System.currentTimeMillis().toString(36).uppercase()}_${(1000..9999).random()}"
                runOnUiThread {
                    webView.evaluateJavascript("onFingerprintResult('$id')", null)
                    Toast.makeText(this, "USB Fingerprint captured", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                runOnUiThread {
                    webView.evaluateJavascript("onFingerprintResult('USB_ERROR')", null)
                    Toast.makeText(this, "USB FP error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Builds a fixed sample receipt and sends it through the same Printer path as real bills, on a
     * worker thread.
     */
    private fun printTestBill() {
        Thread {
            try {
                // USB is assumed to be 576 px and 48 columns and Bluetooth 384 px and 32 columns,
                // the same values the bridge reports to the page.
                val cols = if (usbConnection != null) 48 else 32
                val px   = if (usbConnection != null) 576 else 384
                val p = Printer(px)
                p.init()
                p.alignCenter()
                p.boldOn()
                p.fontDoubleOn()
                p.write("TEST BILL\n")
                p.fontDoubleOff()
                p.boldOff()
                // The rules are as wide as the column count, so one divider fills exactly one
                // printed line.
                p.write("=".repeat(cols) + "\n")
                p.alignLeft()
                p.write("Item 1          x1     100\n")
                p.write("Item 2          x2     200\n")
                p.write("-".repeat(cols) + "\n")
                p.boldOn()
                p.write("TOTAL               300\n")
                p.boldOff()
                p.write("=".repeat(cols) + "\n")
                p.alignCenter()
                p.write("Thank You!\n")
                p.feed(3)
                p.cut()
                // flush returns false when no printer accepted the bytes, which gives the failure
                // toast.
                val ok = p.flush()
                runOnUiThread {
                    Toast.makeText(this, if (ok) "Test printed!" else "Print failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    // ── JSBridge (called from WebView as window.Android.*) ────────────────
    inner class JSBridge {

        // ── Printer ───────────────────────────────────────────────────────

        @JavascriptInterface fun printerStatus(): String = when {
            usbConnection != null && usbEndpoint != null -> "usb"
            btOutput != null                             -> "bt"
            else                                         -> "none"
        }

        @JavascriptInterface fun isConnected(): Boolean = printerStatus() != "none"
        /**
         * The width and the column count use the same USB test, so the page always gets a matching
         * pair of values.
         */
        @JavascriptInterface fun getPrinterWidth(): Int = if (usbConnection != null && usbEndpoint != null) 576 else 384
        @JavascriptInterface fun getPrinterCols():  Int = if (usbConnection != null && usbEndpoint != null)  48 else 32
        /**
         * Bridge calls arrive off the main thread, so the dialog is built on the UI thread.
         */
        @JavascriptInterface fun openSettings() { runOnUiThread { showBluetoothDialog() } }
        /**
         * Lets the page trigger the same scan-and-connect pass that runs at startup.
         */
        @JavascriptInterface fun connectUsbPrinter() { Thread { autoConnectUsb() }.start() }

        // ── Fingerprint Hardware Detection ────────────────────────────────
        // "usb"    → USB fingerprint scanner found
        // "mobile" → phone biometric (BIOMETRIC_STRONG)
        // "none"   → no hardware found
        @JavascriptInterface fun getFingerprintType(): String = when {
            // A USB scanner takes priority over phone biometrics.
            findUsbFingerprintDevice() != null -> "usb"
            isMobileBiometricAvailable()       -> "mobile"
            else                               -> "none"
        }

        @JavascriptInterface fun isFingerprintAvailable(): Boolean = getFingerprintType() != "none"

        // ── Universal Scanner ─────────────────────────────────────────────
        // Auto-detects: USB scanner > Mobile biometric > Error
        // Param "mode" is unused
        @JavascriptInterface fun scanFingerprint(mode: String) {
            // USB work starts its own thread; the biometric prompt and the NO_HARDWARE reply are
            // posted to the UI thread, because bridge calls arrive off it.
            val usbScanner = findUsbFingerprintDevice()
            when {
                usbScanner != null ->
                    // USB hardware scanner
                    doUsbFingerprint(usbScanner)

                isMobileBiometricAvailable() ->
                    // Mobile biometric
                    runOnUiThread { doMobileBiometric() }

                else ->
                    runOnUiThread {
                        webView.evaluateJavascript("onFingerprintResult('NO_HARDWARE')", null)
                        Toast.makeText(this@MainActivity,
                            "No fingerprint scanner available.", Toast.LENGTH_LONG).show()
                    }
            }
        }
        /**
         * Prints a bill from three inputs: an optional base64 logo, newline-separated text lines
         * with optional tags, and optional QR content. Everything is buffered first and sent in
         * one flush.
         */
        @JavascriptInterface fun printFull(base64Logo: String, billJson: String, upiData: String) {
            // Without a printer, the page gets only a toast and no bytes are built.
            if (!isConnected()) {
                runOnUiThread { Toast.makeText(this@MainActivity, "No printer connected", Toast.LENGTH_SHORT).show() }
                return
            }
            Thread {
                try {
                    val paperPx  = getPrinterWidth()
                    val cols     = getPrinterCols()
                    val printer  = Printer(paperPx)
                    printer.init()

                    // Logo
                    if (base64Logo.isNotEmpty()) {
                        // Invalid base64 or bytes that do not decode to an image skip the logo
                        // without stopping the print.
                        val logoBytes = try { Base64.decode(base64Logo, Base64.DEFAULT) } catch (_: Exception) { null }
                        val logoBmp   = logoBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        if (logoBmp != null) {
                            printer.alignCenter()
                            printer.printLogo(logoBmp)
                            printer.feed(1)
                        }
                    }

                    // Parse text lines
                    val lines = billJson.split("\n")
                    for (line in lines) {
                        // The first matching tag decides how the line is styled, and the tag
                        // itself is stripped before printing; an untagged line prints as
                        // left-aligned text.
                        when {
                            line.startsWith("[DLINE]") -> {
                                printer.alignLeft(); printer.write("=".repeat(cols) + "\n")
                            }
                            line.startsWith("[LINE]") -> {
                                printer.alignLeft(); printer.write("-".repeat(cols) + "\n")
                            }
                            line.startsWith("[TITLE]") -> {
                                printer.alignCenter(); printer.boldOn()
                                printer.fontDoubleOn(); printer.write(line.removePrefix("[TITLE]") + "\n")
                                printer.fontDoubleOff(); printer.boldOff()
                            }
                            line.startsWith("[BOLD]") -> {
                                printer.alignCenter(); printer.boldOn()
                                printer.write(line.removePrefix("[BOLD]") + "\n"); printer.boldOff()
                            }
                            line.startsWith("[CENTER]") -> {
                                printer.alignCenter(); printer.write(line.removePrefix("[CENTER]") + "\n")
                            }
                            line.startsWith("[ROW]") -> {
                                // Splits at the first pipe only, so later pipes stay in the right
                                // part. For 32 columns, "Tea|40" gives a gap of 32 − 3 − 2 = 27
                                // spaces, and text too long for one line still gets a gap of 1.
                                val parts = line.removePrefix("[ROW]").split("|", limit = 2)
                                val left  = parts.getOrElse(0) { "" }
                                val right = parts.getOrElse(1) { "" }
                                val gap   = (cols - left.length - right.length).coerceAtLeast(1)
                                printer.alignLeft(); printer.write(left + " ".repeat(gap) + right + "\n")
                            }
                            line.startsWith("[LEFT]") -> {
                                printer.alignLeft(); printer.write(line.removePrefix("[LEFT]") + "\n")
                            }
                            else -> if (line.isNotEmpty()) {
                                printer.alignLeft(); printer.write(line + "\n")
                            }
                        }
                    }

                    printer.feed(1)

                    // QR code
                    if (upiData.isNotEmpty()) {
                        printer.alignCenter()
                        // Wide paper gets module size 7 and narrow paper size 5.
                        val qrSize = if (paperPx >= 576) 7 else 5
                        printer.printQr(upiData, qrSize.toByte())
                        printer.feed(1)
                    }

                    // Extra blank lines before the cut move the last printed text clear of the
                    // cutter.
                    printer.feed(3)
                    printer.cut()
                    val ok = printer.flush()
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, if (ok) "Bill Printed ✔" else "Print Failed", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this@MainActivity, "Print Error: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            }.start()
        }
    }

    // ── Printer class ─────────────────────────────────────────────────────
    inner class Printer(private val paperWidthPx: Int = 576) {
        /**
         * Grows with every write and is never cleared, so one instance serves one print job.
         */
        private val buf = mutableListOf<Byte>()
        fun write(bytes: ByteArray) { buf.addAll(bytes.toList()) }
        /**
         * Text is sent as UTF-8 bytes.
         */
        fun write(text: String) { write(text.toByteArray(Charsets.UTF_8)) }
        fun alignCenter()     = write(byteArrayOf(0x1B, 0x61, 0x01))
        fun alignLeft()       = write(byteArrayOf(0x1B, 0x61, 0x00))
        fun boldOn()          = write(byteArrayOf(0x1B, 0x45, 0x01))
        fun boldOff()         = write(byteArrayOf(0x1B, 0x45, 0x00))
        fun fontDoubleOn()    = write(byteArrayOf(0x1D, 0x21, 0x11))
        fun fontDoubleOff()   = write(byteArrayOf(0x1D, 0x21, 0x00))
        fun init()            = write(byteArrayOf(0x1B, 0x40))
        /**
         * Writes n line feeds; zero or a negative n writes nothing.
         */
        fun feed(n: Int = 1)  { repeat(n) { write(byteArrayOf(0x0A)) } }
        fun cut()             = write(byteArrayOf(0x1D, 0x56, 0x01))

        /**
         * Scales the logo to 80% of the paper width and centres it on a white canvas with 5 px
         * margins above and below, then packs it one bit per pixel. On 576 px paper, a 200×100
         * image becomes 460×230 on a 576×240 canvas, drawn at x 58.
         */
        fun printLogo(bmp: Bitmap) {
            if (bmp.width <= 0 || bmp.height <= 0) return
            val logoWidth = minOf((paperWidthPx * 0.8).toInt(), paperWidthPx)
            val logoHeight = ((bmp.height.toLong() * logoWidth) / bmp.width).toInt().coerceAtLeast(1)
            val final = Bitmap.createBitmap(paperWidthPx, logoHeight + 10, Bitmap.Config.ARGB_8888)
            val cv = Canvas(final)
            cv.drawColor(Color.WHITE)
            val scaled = Bitmap.createScaledBitmap(bmp, logoWidth, logoHeight, true)
            cv.drawBitmap(scaled, ((paperWidthPx - logoWidth) / 2).toFloat(), 5f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // Bytes per row, rounded up; 576 px gives 72 bytes and 384 px gives 48.
            val wb   = (final.width + 7) / 8
            val data = ByteArray(wb * final.height)
            var idx  = 0
            for (y in 0 until final.height) {
                for (x in 0 until final.width step 8) {
                    var b = 0
                    for (bit in 0 until 8) {
                        // Bits past the right edge stay 0; with the widths used here the width is
                        // a multiple of 8, so this does not happen.
                        val px = x + bit; if (px >= final.width) continue
                        val pix  = final.getPixel(px, y)
                        // Weighted luminance from 0 to 255; pixels below 128 become set bits, and
                        // the leftmost pixel of each group of 8 goes into the highest bit.
                        val gray = (Color.red(pix)*299 + Color.green(pix)*587 + Color.blue(pix)*114) / 1000
                        if (gray < 128) b = b or (1 shl (7 - bit))
                    }
                    data[idx++] = b.toByte()
                }
            }
            // Width in bytes and height are each written as low byte then high byte; for a 72-byte
            // row and a 240-row image these are 72, 0, 240, 0.
            write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
                (wb % 256).toByte(), (wb / 256).toByte(),
                (final.height % 256).toByte(), (final.height / 256).toByte()))
            write(data)
        }

        /**
         * The size argument is placed into the second command unchanged; printFull passes 5 or 7.
         */
        fun printQr(data: String, size: Byte = 6) {
            val b = data.toByteArray(Charsets.UTF_8)
            alignCenter()
            write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
            write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size))
            write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
            // The length field counts the data plus 3 and is written as low byte then high byte; a
            // 50-byte payload gives 53 and 0.
            val pLen = b.size + 3
            write(byteArrayOf(0x1D, 0x28, 0x6B,
                (pLen % 256).toByte(), (pLen / 256).toByte(), 0x31, 0x50, 0x30))
            write(b)
            write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        }

        /**
         * Sends the whole buffer once: USB first, then Bluetooth if USB is missing or its write
         * fails; it returns false only when neither link takes the bytes.
         */
        fun flush(): Boolean {
            val bytes = buf.toByteArray()
            // USB priority
            if (usbConnection != null && usbEndpoint != null) {
                if (usbWrite(bytes)) return true
            }
            // BT fallback
            val bt = btOutput ?: return false
            // One write call on the Bluetooth stream; any IOException makes it return false.
            return try { bt.write(bytes); true } catch (_: Exception) { false }
        }
    }

    // ── File picker ───────────────────────────────────────────────────────
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uris = when {
            // A cancelled picker still delivers null, so WebView's pending callback is released
            // and the page can open a chooser again.
            r.resultCode != RESULT_OK -> null
            r.data?.data != null      -> arrayOf(r.data!!.data!!)
            // Camera captures normally return no data URI, so the URI prepared for the camera
            // output is used.
            cameraImageUri != null    -> arrayOf(cameraImageUri!!)
            else                      -> null
        }
        filePathCallback?.onReceiveValue(uris)
        // Cleared after use, so a later result cannot answer an already-completed request.
        filePathCallback = null
    }
}
