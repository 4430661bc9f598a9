/*
 * Prints a snapshot of the launched activity's visible state to standard output and asserts
 * nothing.
 */
package com.pos.posbill

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the real MainActivity on a validated network, as a phone would, and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        setOnline(true)
        val activity = launch()
        val webView = activity.webView
        // Calls the page-finished handler by hand with the URL the activity loaded, so the printed
        // state is the one after a page finishes.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        fun shown(v: View) = if (v.visibility == View.VISIBLE) "visible" else "hidden"
        println("web view: " + shown(webView))
        println("offline panel: " + shown(activity.findViewById(R.id.noInternetLayout)))
        println("loaded URL: " + shadowOf(webView).lastLoadedUrl)
        // Colour printed as eight hex digits, alpha first.
        println("FAB colour: #%08X".format(activity.fabColor))
        println("window.Android.printerStatus(): " + activity.bridge.printerStatus())
    }
}
