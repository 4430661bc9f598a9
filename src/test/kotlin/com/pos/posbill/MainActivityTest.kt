/*
 * Checks the main activity's WebView shell: what it loads and enables at launch, the offline panel
 * that replaces the page when the network drops or the main page fails to load, back navigation,
 * and the file chooser the page gets for image uploads. Network state is staged with setOnline
 * before launch, and before each captured network callback is invoked, so the matching
 * capabilities are already in place when the callback runs.
 */
package com.pos.posbill

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.panel() = findViewById<View>(R.id.noInternetLayout).visibility

    @Test
    fun launchLoadsTheWebPosWithTheBridge() {
        setOnline(true)
        val activity = launch()
        val web = shadowOf(activity.webView)
        assertEquals(WEB_POS, web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.settings.mixedContentMode)
        assertNotNull(web.getJavascriptInterface("Android"))
        assertEquals(View.GONE, activity.panel())

        // Fires the page-finished handler by hand; after it the floating button shows blue, the
        // colour it has while no printer is connected.
        web.webViewClient.onPageFinished(activity.webView, WEB_POS)
        assertEquals(0xFF1976D2.toInt(), activity.fabColor)
    }

    @Test
    fun offlinePanelFollowsTheNetwork() {
        setOnline(false)
        val activity = launch()
        assertEquals(View.VISIBLE, activity.panel())
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals("No Internet Connection", activity.text(R.id.tvNoInternetTitle))
        assertEquals("Connect to WiFi or mobile data to continue.", activity.text(R.id.tvNoInternetSub))
        // The tip line is one entry of the no_internet_tips array; which one is not pinned.
        assertTrue(activity.resources.getStringArray(R.array.no_internet_tips).contains(activity.text(R.id.tvTip)))

        // Retry while still offline keeps the panel and shows a toast instead of loading.
        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals(View.VISIBLE, activity.panel())
        assertEquals("Still no internet. Please check your connection.", ShadowToast.getTextOfLatestToast())

        // The activity registers exactly one network callback; the test drives it directly instead
        // of changing the real network.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!
        // Capabilities are staged first so that the network is already validated when onAvailable
        // runs.
        setOnline(true)
        callback.onAvailable(network)
        assertEquals(View.GONE, activity.panel())
        assertEquals(View.VISIBLE, activity.webView.visibility)
        // Coming back online reloads the web POS address.
        assertEquals(WEB_POS, shadowOf(activity.webView).lastLoadedUrl)

        setOnline(false)
        callback.onLost(network)
        assertEquals(View.VISIBLE, activity.panel())

        setOnline(true)
        callback.onAvailable(network)
        // Marked as a main-frame request; paired with a load error it brings back the panel with a
        // Connection Error title even though the network is online.
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(WEB_POS)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, mainFrame, error)
        assertEquals(View.VISIBLE, activity.panel())
        assertEquals("Connection Error", activity.text(R.id.tvNoInternetTitle))
    }

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        setOnline(true)
        val activity = launch()
        val web = shadowOf(activity.webView)
        // Two history entries let the first back press go back one page instead of closing.
        web.pushEntryToHistory(WEB_POS)
        web.pushEntryToHistory("$WEB_POS/bills")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // The second press is expected to finish the activity, as no earlier entry is left to go
        // back to.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserOffersGalleryAndCamera() {
        setOnline(true)
        // Registers an activity for the image-capture intent so the camera option resolves and is
        // offered.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Starts as an empty array, not null, so the later assertNull proves the cancelled chooser
        // passed null back.
        var picked: Array<Uri>? = emptyArray()

        chrome.onShowFileChooser(activity.webView, { picked = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/*", gallery.type)
        // The camera intent rides as the chooser's single initial intent, with its output pointing
        // at a content URI from the app's file provider whose file already exists in the cache
        // directory.
        val cameraIntent = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.action)
        val photo = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.pos.posbill.provider", photo.authority)
        assertTrue(File(activity.cacheDir, photo.lastPathSegment!!).exists())

        val image = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), picked)

        chrome.onShowFileChooser(activity.webView, { picked = it }, null)
        // A cancelled second chooser hands the page null instead of an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }
}
