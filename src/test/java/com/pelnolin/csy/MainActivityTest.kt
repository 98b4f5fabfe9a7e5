package com.pelnolin.csy

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The url the activity must load on start; the tests also hand it to onPageFinished as the
     * finished page.
     */
    private val shop = "https://m.shop.example/"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Robolectric's shadow of the WebView records the last url loaded, the last script evaluated
     * with its callback, the JavaScript interfaces and the history, so replies are read from it.
     */
    private lateinit var page: ShadowWebView

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        page = shadowOf(webView)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Grants the permission to the app outright, so later checks see it held; it answers no
     * pending request, which is answerPermission's job.
     */
    private fun grantPhoneState() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    /**
     * Builds the same shape as a page message (handler name, data and callback id cb1) and idles
     * so that answers posted to the main looper go out.
     */
    private fun call(handlerName: String, data: JSONObject = JSONObject()) {
        val message = JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", "cb1")
        (page.getJavascriptInterface("WebViewJavascriptBridge") as MainActivity.WebViewJavascriptBridge).callHandler(message.toString())
        idle()
    }

    /** The responseData of the last answer sent to the page's _handleMessageFromObjC. */
    private fun answer(): JSONObject {
        val js = page.lastEvaluatedJavascript
        assertTrue(js, js.contains("responseId: \"cb1\"") && js.contains("_handleMessageFromObjC"))
        // Everything after "responseData: " up to the end of that line is parsed, so the reply
        // must be written on one line.
        return JSONObject(Regex("responseData: (.*)").find(js)!!.groupValues[1])
    }

    /**
     * Searches depth first: this view is tested first, then each child in order, and the first
     * match anywhere wins; a leaf that doesn't match gives null.
     */
    private fun View.find(match: (View) -> Boolean): View? = if (match(this)) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(match) } }

    /**
     * Buttons are TextViews, so this also finds buttons by their label; the text must match
     * exactly, and a missing one fails the test through !!.
     */
    private fun onLatestDialog(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.find { it is TextView && it.text == text }!!

    private fun onPermissionDialog(button: Int) {
        onLatestDialog("权限申请说明")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun answerPermission(granted: Boolean) {
        if (granted) grantPhoneState()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answers the request that the activity started for a result with the extras a permission
        // result carries, so its permission callback runs as it would after the system dialog;
        // when granted, the grant comes first so later checks agree.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.READ_PHONE_STATE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        idle()
    }

    @Test
    fun startShowsShopWithBridge() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(shop, page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" cylApp/android"))
        assertTrue(page.getJavascriptInterface("WebViewJavascriptBridge") is MainActivity.WebViewJavascriptBridge)
    }

    @Test
    fun pageFinishedInjectsBridgeAndPrefetchesOnlyWithPermission() {
        val logs = { ShadowLog.getLogsForTag("MainActivity").map { it.msg } }
        page.webViewClient.onPageFinished(webView, shop)
        assertTrue(page.lastEvaluatedJavascript.contains("window.WebViewJavascriptBridge._fetchQueue = function"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(logs().contains("没有READ_PHONE_STATE权限，跳过预取号"))

        grantPhoneState()
        page.webViewClient.onPageFinished(webView, shop)
        // Logs add up over both passes, so the missing start message at 1999 ms also shows that
        // the first pass never logged it. The next millisecond brings the prefetch and its posted
        // success, so the prefetch runs 2000 ms after the page finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertFalse(logs().contains("开始预取号，提升一键登录速度"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(logs().contains("✓ 预取号成功，一键登录将更快"))
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        page.pushEntryToHistory(shop)
        page.pushEntryToHistory("${shop}item")
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // The single goBack left no earlier entry, so this press finishes the activity instead of
        // going back again.
        assertEquals(1, page.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginWithPermissionAnswersTokenOnceTheBoxIsTicked() {
        grantPhoneState()
        call("loginAction")
        val login = onLatestDialog("本机号码一键登录")
        login.performClick()
        idle()
        assertNull(page.lastEvaluatedJavascript)

        (ShadowDialog.getLatestDialog().window!!.decorView.find { it is CheckBox } as CheckBox).performClick()
        login.performClick()
        idle()
        assertEquals(0, answer().getInt("code"))
        assertEquals("登录成功", answer().getString("message"))
        assertTrue(answer().getString("token").isNotEmpty())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun loginWithoutPermissionExplainsAndAsks() {
        call("loginAction")
        // The positive button leads to a system request for READ_PHONE_STATE alone; refusing that
        // request answers 40010.
        onPermissionDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(granted = false)
        assertEquals(40010, answer().getInt("code"))

        call("loginAction")
        onPermissionDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(40010, answer().getInt("code"))

        call("loginAction")
        onLatestDialog("权限申请说明")
        // Cancelling the explanation without pressing a button also ends in 40010.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals(40010, answer().getInt("code"))

        call("loginAction")
        onPermissionDialog(AlertDialog.BUTTON_POSITIVE)
        // Granting from the explanation goes on to the one-click page without another loginAction.
        answerPermission(granted = true)
        assertTrue(onLatestDialog("本机号码一键登录").isShown)
    }

    @Test
    fun loginOnWifiIsNotSupported() {
        grantPhoneState()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        call("loginAction")
        assertEquals(2016, answer().getInt("code"))
        assertEquals("当前网络环境不支持一键登录", answer().getString("error"))
    }

    @Test
    fun authPageLinksAndClosingAnswerTheirCodes() {
        grantPhoneState()
        call("loginAction")
        onLatestDialog("验证码登录").performClick()
        // This is read before idling, so the answer went to the page during the click itself.
        assertEquals(40010, answer().getInt("code"))
        idle()

        call("loginAction")
        onLatestDialog("账号密码登录").performClick()
        assertEquals(40020, answer().getInt("code"))
        idle()

        call("loginAction")
        onLatestDialog("←").performClick()
        idle()
        assertEquals(6001, answer().getInt("code"))

        call("loginAction")
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals(6002, answer().getInt("code"))
    }

    @Test
    fun requestPhonePermissionAnswersGrantedOrNot() {
        call("requestPhonePermission")
        onPermissionDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(-1, answer().getInt("code"))
        assertFalse(answer().getBoolean("granted"))

        call("requestPhonePermission")
        onPermissionDialog(AlertDialog.BUTTON_POSITIVE)
        answerPermission(granted = true)
        assertEquals(0, answer().getInt("code"))
        assertTrue(answer().getBoolean("granted"))

        // Clears the last evaluated script, so answer() below can pass only on a reply sent by the
        // next call, not on the previous one.
        webView.evaluateJavascript("", null)
        call("requestPhonePermission")
        assertEquals("权限已授予", answer().getString("message"))
        assertTrue(answer().getBoolean("granted"))
    }

    @Test
    fun openBrowserStartsViewIntent() {
        call("openBrowser", JSONObject().put("url", "https://example.org/"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/", intent.dataString)
        assertEquals("成功打开浏览器", answer().getString("message"))

        call("openBrowser", JSONObject().put("url", ""))
        assertEquals(-1, answer().getInt("code"))
        assertEquals("URL参数不能为空", answer().getString("error"))
    }

    @Test
    fun pushActionOpensWebActivityWithTitle() {
        // Checks the reply and the WebActivity intent, then starts WebActivity from that very
        // intent, so the title and url read below are what MainActivity passed.
        fun open(data: JSONObject): WebActivity {
            call("pushAction", data)
            assertEquals(0, answer().getInt("code"))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        }
        val article = open(JSONObject().put("url", "https://example.org/a").put("title", "文章"))
        assertEquals("文章", article.supportActionBar!!.title)
        assertEquals("https://example.org/a", shadowOf(article.window.decorView.find { it is WebView } as WebView).lastLoadedUrl)
        assertEquals("详情", open(JSONObject().put("url", "https://example.org/b")).supportActionBar!!.title)

        call("pushAction", JSONObject().put("title", "文章"))
        assertEquals(-1, answer().getInt("code"))
    }

    @Test
    fun unknownHandlerIsAnswered() {
        call("shareAction")
        assertEquals("未知的方法: shareAction", answer().getString("error"))
    }

    @Test
    fun bridgeUrlsAreInterceptedAndTheirQueueHandled() {
        val client = page.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, "${shop}item"))
        // The bridge's queue url is swallowed and answered by evaluating _fetchQueue(), whose
        // result goes to the recorded callback.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"))
        assertEquals("WebViewJavascriptBridge._fetchQueue()", page.lastEvaluatedJavascript)

        val message = JSONObject().put("handlerName", "openBrowser").put("data", JSONObject().put("url", "https://example.org/")).put("callbackId", "cb1")
        // JSONObject.quote wraps the array as a JSON string literal, the form in which
        // evaluateJavascript hands a string result to its callback; each queued message is then
        // handled as a call would be.
        page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONArray().put(message).toString()))
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, answer().getInt("code"))

        // After another site is loaded, neither the direct call nor the fetched queue starts an
        // activity or sends a reply, and the last script stays the fetch.
        webView.loadUrl("https://example.org/")
        call("openBrowser", message.getJSONObject("data"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"))
        page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONArray().put(message).toString()))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("WebViewJavascriptBridge._fetchQueue()", page.lastEvaluatedJavascript)
    }
}
