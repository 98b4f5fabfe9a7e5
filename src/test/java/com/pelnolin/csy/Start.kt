/*
 * Prints the url a fresh MainActivity loaded and its user agent. Only when a message property is
 * given, it passes that message unchanged to the bridge, idles the main looper so posted answers
 * run, and prints the last script sent to the page and any activity started.
 */
package com.pelnolin.csy

import android.os.Looper
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric, its host here, creates MyApplication from the manifest and
 * MainActivity through its lifecycle. With -Dmessage='{"handlerName":...}' the message goes to the
 * registered bridge as the page would send it. Run: mvn -q test -Dtest=Start [-Dmessage=...]
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val page = shadowOf(webView)
        println("Loaded: ${page.lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        val message = System.getProperty("message") ?: return
        (page.getJavascriptInterface("WebViewJavascriptBridge") as MainActivity.WebViewJavascriptBridge).callHandler(message)
        shadowOf(Looper.getMainLooper()).idle()
        println("Sent to the page: ${page.lastEvaluatedJavascript}")
        // nextStartedActivity takes only the first started activity, so any later ones are not
        // printed.
        shadowOf(activity).nextStartedActivity?.let { println("Started: $it ${it.data ?: ""} ${it.extras ?: ""}") }
    }
}
