/*
 * Checks how the fingerprint side of the JavaScript bridge picks a scanner and reports results
 * back to the page. Scanner presence is staged through Robolectric shadows: a USB device with a
 * vendor-specific interface, or a strong phone biometric set on the BiometricManager shadow.
 * Results are read from the last JavaScript the WebView evaluated, an onFingerprintResult call
 * carrying either a generated id or a status word, while toasts carry the message for the user.
 */
package com.pos.posbill

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.usb.UsbConstants
import androidx.biometric.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {

    /**
     * Adding this device is what turns the reported type to "usb" in detectionPrefersUsbThenPhone.
     */
    private val scanner = usbDevice("/dev/bus/usb/002/004", 0x27C6, UsbConstants.USB_CLASS_VENDOR_SPEC)

    @Before
    fun setUp() = setOnline(true)

    private fun phoneSensor(present: Boolean) {
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setAuthenticatorType(BIOMETRIC_STRONG)
        biometrics.setCanAuthenticate(present)
    }

    /**
     * Latest JavaScript string the activity evaluated in its WebView, which is where fingerprint
     * results arrive.
     */
    private fun MainActivity.result() = shadowOf(webView).lastEvaluatedJavascript

    @Test
    fun detectionPrefersUsbThenPhone() {
        phoneSensor(false)
        val activity = launch()
        assertEquals("none", activity.bridge.getFingerprintType())
        assertFalse(activity.bridge.isFingerprintAvailable())

        // Changing the sensor after launch changes the answer, so the type is looked up on each
        // call rather than fixed at start.
        phoneSensor(true)
        assertEquals("mobile", activity.bridge.getFingerprintType())
        assertTrue(activity.bridge.isFingerprintAvailable())

        // With both present, the USB scanner wins over the phone sensor.
        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true)
        assertEquals("usb", activity.bridge.getFingerprintType())
    }

    @Test
    fun usbScannerGivesAnIdOrPermissionDenied() {
        // A printer-class device is attached beside the scanner, both already permitted, so the
        // printer connects first and the last part can check that it survives the scanner's
        // permission flow.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x0416, UsbConstants.USB_CLASS_PRINTER), true)
        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true)
        val activity = launch()
        waitFor { activity.bridge.printerStatus() == "usb" }
        activity.bridge.scanFingerprint("enroll")
        waitFor { ShadowToast.showedToast("USB Fingerprint captured") }
        // The id is USB_FP_ followed by uppercase letters or digits, an underscore and exactly
        // four digits.
        assertTrue(activity.result().matches(Regex("onFingerprintResult\\('USB_FP_[0-9A-Z]+_\\d{4}'\\)")))

        shadowOf(usbManager).revokePermission(scanner, app.packageName)
        activity.bridge.scanFingerprint("enroll")
        waitFor { activity.result() == "onFingerprintResult('USB_PERMISSION_DENIED')" }

        // Granting the scanner leaves the connected USB printer as it is
        ShadowToast.reset()
        activity.bridge.scanFingerprint("enroll")
        answerUsbPermission(scanner, true)
        waitFor { ShadowToast.showedToast("USB Fingerprint captured") }
        assertEquals("usb", activity.bridge.printerStatus())
    }

    @Test
    fun phoneBiometricsGiveAnIdCancelledOrFailed() {
        phoneSensor(true)
        val activity = launch()
        // Starts a scan and checks that a biometric prompt with the enrollment title is open
        // before each outcome is fed to it.
        fun scan() {
            activity.bridge.scanFingerprint("enroll")
            idle()
            assertEquals("Fingerprint Enrollment", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        }
        scan()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(activity.result().matches(Regex("onFingerprintResult\\('MOBILE_FP_[0-9A-Z]+_\\d{4}'\\)")))

        scan()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        idle()
        assertEquals("onFingerprintResult('CANCELLED')", activity.result())

        scan()
        // A hardware error, unlike a user cancel, yields FAILED plus a toast with the error text
        // after "Error: ".
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_HW_UNAVAILABLE, "Sensor busy")
        idle()
        assertEquals("onFingerprintResult('FAILED')", activity.result())
        assertEquals("Error: Sensor busy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noHardwareIsReported() {
        phoneSensor(false)
        val activity = launch()
        activity.bridge.scanFingerprint("enroll")
        idle()
        assertEquals("onFingerprintResult('NO_HARDWARE')", activity.result())
        assertEquals("No fingerprint scanner available.", ShadowToast.getTextOfLatestToast())
    }
}
