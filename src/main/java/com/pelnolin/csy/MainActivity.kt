/*
 * Hosts a full-screen WebView on the shop site and lets its pages call native features through a
 * JSON message bridge. Messages come in two ways: direct calls to the injected
 * WebViewJavascriptBridge.callHandler, or navigations to bridge URLs, which make the native side
 * pull the page's queued messages. Both paths check that the current page is on the shop scheme
 * and host, then dispatch by handlerName to login, permission, external-browser or in-app page
 * handlers. Each handler answers through sendResponseToH5 with the message's callbackId. Login and
 * permission requests that must wait for a dialog or the system permission prompt keep their
 * callback id in a pending field until onRequestPermissionsResult or a dialog button resolves it.
 */
package com.pelnolin.csy

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Single activity that owns the WebView, the bridge dispatch, the phone-state permission flow and
 * the calls into jVerifyHelper; all bridge responses are sent back into the same webView.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; every handler, isShopPage and sendResponseToH5 read it, so none of
     * them may run before onCreate has finished.
     */
    private lateinit var webView: WebView
    private lateinit var jVerifyHelper: JVerifyHelper

    /**
     * Holds one callback id only: a second loginAction that arrives before the first is resolved
     * overwrites it, and the first caller then never gets a response.
     */
    private var pendingCallback: String? = null  // 记录pending的回调ID（登录用）
    /**
     * Set by requestPhonePermission and cleared once a response is sent; it is kept apart from
     * pendingCallback so that one permission result can answer both kinds of request.
     */
    private var pendingPermissionCallback: String? = null  // 记录pending的回调ID（权限用）

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Both the login dialog and the permission dialog use this code, so
         * onRequestPermissionsResult cannot tell which flow asked and checks both pending fields.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
        /**
         * Loaded at startup and also used by isShopPage as the reference scheme and host for pages
         * that may use the bridge.
         */
        private const val SHOP_URL = "https://m.shop.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 完全透明状态栏
        setupStatusBar()

        // The layout must be inflated before findViewById can return the WebView on the next step.
        setContentView(R.layout.activity_main)

        // 初始化WebView
        webView = findViewById(R.id.webView)

        // 初始化 JVerify SDK（在 setContentView 之后）
        jVerifyHelper = JVerifyHelper(this)

        // 设置去除边缘水波纹
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER

        // 设置WebViewClient和WebChromeClient
        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = CustomWebChromeClient()

        // 配置WebView
        val webSettings = webView.settings
        // JavaScript must be on both for the page's bridge code and for every evaluateJavascript
        // call in this class.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)
        webSettings.defaultTextEncodingName = "utf-8"

        // 设置User-Agent，追加App标识
        val userAgent = webSettings.userAgentString
        // Keeps the stock user agent and appends a fixed token, so pages can detect this app by
        // matching navigator.userAgent.
        webSettings.userAgentString = "$userAgent cylApp/android"
        
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // 启用Chrome DevTools远程调试
        WebView.setWebContentsDebuggingEnabled(true)
        
        Log.d(TAG, "WebView配置完成，UserAgent: ${webSettings.userAgentString}")
        
        // 添加JavaScript接口
        webView.addJavascriptInterface(WebViewJavascriptBridge(), "WebViewJavascriptBridge")
        
        // 加载H5页面
        webView.loadUrl(SHOP_URL)

    }

    /**
     * Back steps through the WebView's own history first and leaves the activity only when there
     * is nothing to go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 测试一键登录功能（用于调试）
     */
    private fun testLoginAuth() {
        // Calls loginAuth with callbacks that only log, so no response reaches the page; an
        // exception thrown by the call itself is caught and logged.
        Log.d(TAG, "=== 测试一键登录开始 ===")
        Log.d(TAG, "当前Activity: ${this.javaClass.simpleName}")
        Log.d(TAG, "当前线程: ${Thread.currentThread().name}")

        try {
            jVerifyHelper.loginAuth(
                onSuccess = { loginToken ->
                    Log.d(TAG, "✓ 测试登录成功")
                    Log.d(TAG, "loginToken 长度: ${loginToken.length}")

                    runOnUiThread {
                    }
                },
                onFailed = { code, content ->
                    Log.e(TAG, "✗ 测试登录失败")
                    Log.e(TAG, "code: $code, message: $content")

                    runOnUiThread {
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "调用loginAuth异常", e)
        }

        Log.d(TAG, "=== testLoginAuth方法结束 ===")
    }
    
    /**
     * 设置状态栏透明化
     */
    private fun setupStatusBar() {
        // 完全透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint the status bar itself. Setting its colour to transparent, together with the
        // layout-fullscreen flags, lets the WebView content run under the bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // 设置状态栏文字为深色
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A light status bar appearance switches the status bar icons to dark, so they stay
        // visible over a light page.
        windowInsetsController.isAppearanceLightStatusBars = true
    }

    /**
     * 请求尚未授予的权限
     */
    private fun requestPermissions() {
        // Asks only for the permissions that are still missing. For example, if READ_PHONE_STATE
        // is already granted the filtered list is empty, so no prompt is shown and the call only
        // logs.
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
        val permissionsToRequest = permissions.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            Log.d(TAG, "请求权限: ${permissionsToRequest.joinToString()}")
            requestPermissions(permissionsToRequest.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            Log.d(TAG, "所有权限已授予123")
        }
    }
    
    /**
     * 自定义WebViewClient，支持bridge功能
     */
    inner class CustomWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d(TAG, "开始加载页面: $url")
        }

        /**
         * Runs after every page load, not only the first. The injected script reuses any
         * _messageQueue and _callbacks already present, so reinjecting on the same page keeps
         * queued messages and registered callbacks.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d(TAG, "页面加载完成: $url")
            
            // 注入bridge初始化代码
            view?.evaluateJavascript("""
                (function() {
                    console.log('[Native] 页面加载完成，初始化WebViewJavascriptBridge');
                    
                    // 确保全局对象存在
                    if (typeof window.WebViewJavascriptBridge === 'undefined') {
                        console.log('[Native] 创建WebViewJavascriptBridge对象');
                        window.WebViewJavascriptBridge = {};
                    }
                    
                    // 消息队列
                    window.WebViewJavascriptBridge._messageQueue = window.WebViewJavascriptBridge._messageQueue || [];
                    window.WebViewJavascriptBridge._callbacks = window.WebViewJavascriptBridge._callbacks || {};
                    
                    // 处理来自Native的响应
                    window.WebViewJavascriptBridge._handleMessageFromObjC = function(messageJSON) {
                        console.log('[Bridge] 收到Native响应:', messageJSON);
                        try {
                            var message = JSON.parse(messageJSON);
                            var callback = window.WebViewJavascriptBridge._callbacks[message.responseId];
                            if (callback) {
                                console.log('[Bridge] 执行回调:', message.responseId);
                                callback(message.responseData);
                                delete window.WebViewJavascriptBridge._callbacks[message.responseId];
                            } else {
                                console.warn('[Bridge] 找不到回调:', message.responseId);
                            }
                        } catch(e) {
                            console.error('[Bridge] 处理响应失败:', e);
                        }
                    };
                    
                    // 获取消息队列
                    window.WebViewJavascriptBridge._fetchQueue = function() {
                        var queue = JSON.stringify(window.WebViewJavascriptBridge._messageQueue);
                        window.WebViewJavascriptBridge._messageQueue = [];
                        console.log('[Bridge] 获取消息队列:', queue);
                        return queue;
                    };
                    
                    console.log('[Native] WebViewJavascriptBridge初始化完成');
                    console.log('[Native] WebViewJavascriptBridge:', typeof window.WebViewJavascriptBridge);
                    console.log('[Native] callHandler:', typeof window.WebViewJavascriptBridge.callHandler);
                })();
            """.trimIndent(), null)

            // 页面加载完成后，预取号以提升一键登录速度（2秒后执行）
            view?.postDelayed({
                // Scheduled 2000 ms after each finished load, so every navigation that completes
                // can start another pre-fetch attempt.
                preLoginForFasterAuth()
            }, 2000)
        }

        /**
         * 预取号，提升一键登录速度
         */
        private fun preLoginForFasterAuth() {
            // 检查权限
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Pre-fetch is skipped without asking for the permission; the prompt is shown only
                // by loginAction or requestPhonePermission.
                Log.d(TAG, "没有READ_PHONE_STATE权限，跳过预取号")
                return
            }

            Log.d(TAG, "开始预取号，提升一键登录速度")
            // The result is only logged, because this pre-fetch is tied to no page callback.
            jVerifyHelper.preLogin { success, message ->
                if (success) {
                    Log.d(TAG, "✓ 预取号成功，一键登录将更快")
                } else {
                    Log.d(TAG, "✗ 预取号失败: $message（不影响正常登录）")
                }
            }
        }
        
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            
            // A null request or URL becomes an empty string, which matches neither bridge pattern,
            // so the error is logged.
            val urlString = request?.url?.toString() ?: ""
            
            // 忽略bridge相关的URL错误
            if (urlString.contains("__wvjb_queue_message__") || urlString.contains("wvjbscheme://")) {
                Log.d(TAG, "忽略bridge URL错误: $urlString")
                return
            }
            
            Log.e(TAG, "页面加载错误: ${error?.description}, code: ${error?.errorCode}, url: ${request?.url}")
        }
        
        /**
         * 拦截bridge消息URL
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Used by WebView versions that call the String overload; the request overload below
            // carries the same logic for newer versions.
            Log.d(TAG, "shouldOverrideUrlLoading: $url")
            
            // 拦截bridge消息
            if (url.contains("__wvjb_queue_message__") || url.startsWith("wvjbscheme://") || url.startsWith("https://__wvjb")) {
                Log.d(TAG, "拦截bridge消息URL")
                
                // 执行JavaScript获取消息队列
                view.evaluateJavascript("WebViewJavascriptBridge._fetchQueue()") { result ->
                    Log.d(TAG, "获取到消息队列: $result")
                    
                    // evaluateJavascript returns the JS value encoded as JSON. Because _fetchQueue
                    // returns a string, an empty queue arrives as the quoted text "[]" and is
                    // skipped here, as are null and the literal null.
                    if (result != null && result != "null" && result != "\"[]\"") {
                        try {
                            // 解码JS返回的JSON字符串
                            val cleanedResult = JSONTokener(result).nextValue().toString()
                            val jsonArray = JSONArray(cleanedResult)
                            for (i in 0 until jsonArray.length()) {
                                val message = jsonArray.getJSONObject(i)
                                // Messages are handled in queue order. If one message is not an
                                // object, getJSONObject throws and the rest of the batch is
                                // dropped by the catch.
                                handleBridgeMessage(message)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析消息队列失败", e)
                        }
                    }
                }
                
                // Returning true stops the WebView from navigating to the bridge URL, so the
                // current page stays loaded.
                return true // 阻止URL加载
            }
            
            return false
        }
        
        /**
         * 基于WebResourceRequest的新版本回调
         */
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Same matching and queue fetch as the String overload, with the URL taken from the
            // request.
            val url = request.url.toString()
            Log.d(TAG, "shouldOverrideUrlLoading (new): $url")
            
            if (url.contains("__wvjb_queue_message__") || url.startsWith("wvjbscheme://") || url.startsWith("https://__wvjb")) {
                Log.d(TAG, "拦截bridge消息URL (new)")
                
                view.evaluateJavascript("WebViewJavascriptBridge._fetchQueue()") { result ->
                    Log.d(TAG, "获取到消息队列: $result")
                    
                    if (result != null && result != "null" && result != "\"[]\"") {
                        try {
                            val cleanedResult = JSONTokener(result).nextValue().toString()
                            val jsonArray = JSONArray(cleanedResult)
                            for (i in 0 until jsonArray.length()) {
                                val message = jsonArray.getJSONObject(i)
                                handleBridgeMessage(message)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析消息队列失败", e)
                        }
                    }
                }
                
                return true
            }
            
            return false
        }
        
        /**
         * 处理bridge消息
         */
        private fun handleBridgeMessage(message: JSONObject) {
            // Queued messages from a page whose scheme or host differs from SHOP_URL are dropped
            // without any response.
            if (!isShopPage()) {
                Log.w(TAG, "非H5站点页面的bridge消息，已忽略: ${webView.url}")
                return
            }
            // optString returns an empty string for a missing key. An empty handlerName therefore
            // falls to the error branch, and an empty callbackId makes sendResponseToH5 return
            // without sending anything.
            val handlerName = message.optString("handlerName")
            val data = message.optJSONObject("data")
            val callbackId = message.optString("callbackId")

            Log.d(TAG, "=== 处理bridge消息 ===")
            Log.d(TAG, "handlerName: $handlerName")
            Log.d(TAG, "data: $data")
            Log.d(TAG, "callbackId: $callbackId")
            Log.d(TAG, "完整消息: $message")

            // The URL-queue path dispatches only loginAction and openBrowser;
            // requestPhonePermission and pushAction are handled only through callHandler.
            when (handlerName) {
                "loginAction" -> {
                    Log.d(TAG, ">>> 调用 handleLoginAction")
                    this@MainActivity.handleLoginAction(data, callbackId)
                }
                "openBrowser" -> {
                    Log.d(TAG, ">>> 调用 handleOpenBrowser")
                    this@MainActivity.handleOpenBrowser(data, callbackId)
                }
                else -> {
                    Log.w(TAG, "未知的handlerName: $handlerName")
                    val response = JSONObject().apply {
                        put("error", "未知的方法: $handlerName")
                    }
                    this@MainActivity.sendResponseToH5(callbackId, response)
                }
            }
        }
    }
    
    /**
     * 自定义WebChromeClient，用于输出控制台日志和加载进度
     */
    inner class CustomWebChromeClient : WebChromeClient() {
        /**
         * Every page console message is copied to logcat with its line number and source.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.d(TAG, "[WebView Console] ${consoleMessage.message()} -- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}")
            // Returning true marks the message as handled by this client.
            return true
        }
        
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            Log.d(TAG, "页面加载进度: $newProgress%")
        }
    }
    
    /**
     * JavaScript接口类
     */
    inner class WebViewJavascriptBridge {

        /**
         * WebView calls JavascriptInterface methods on a background thread, not the main thread.
         * Everything that touches the WebView, dialogs or the pending fields is therefore posted
         * to the UI thread.
         */
        @JavascriptInterface
        fun callHandler(message: String) {
            Log.d(TAG, "=== callHandler 被调用 ===")
            Log.d(TAG, "原始消息: $message")
            Log.d(TAG, "当前线程: ${Thread.currentThread().name}")

            runOnUiThread {
                // webView.url is read here on the UI thread, which the WebView requires. A
                // rejected call gets no response, so its page-side callback stays registered.
                if (!isShopPage()) {
                    Log.w(TAG, "非H5站点页面调用bridge，已忽略: ${webView.url}")
                    return@runOnUiThread
                }
                try {
                    // Input that is not a JSON object throws here. The catch only logs it, so the
                    // page gets no reply.
                    val jsonObject = JSONObject(message)
                    val handlerName = jsonObject.optString("handlerName")
                    val data = jsonObject.optJSONObject("data")
                    val callbackId = jsonObject.optString("callbackId")

                    Log.d(TAG, "解析后: handlerName=$handlerName, data=$data, callbackId=$callbackId")

                    // Same dispatch as the URL-queue path, plus the requestPhonePermission and
                    // pushAction handlers.
                    when (handlerName) {
                        "loginAction" -> {
                            Log.d(TAG, ">>> 匹配到 loginAction，调用 handleLoginAction")
                            handleLoginAction(data, callbackId)
                        }
                        "openBrowser" -> {
                            Log.d(TAG, ">>> 匹配到 openBrowser，调用 handleOpenBrowser")
                            handleOpenBrowser(data, callbackId)
                        }
                        "requestPhonePermission" -> {
                            Log.d(TAG, ">>> 匹配到 requestPhonePermission，调用 handleRequestPhonePermission")
                            handleRequestPhonePermission(data, callbackId)
                        }
                        "pushAction" -> {
                            Log.d(TAG, ">>> 匹配到 pushAction，调用 handlePushAction")
                            handlePushAction(data, callbackId)
                        }
                        else -> {
                            Log.w(TAG, "未知的handlerName: $handlerName")
                            val response = JSONObject().apply {
                                put("error", "未知的方法: $handlerName")
                            }
                            sendResponseToH5(callbackId, response)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理H5调用失败", e)
                    e.printStackTrace()
                }
            }

            // When called from the bridge thread, runOnUiThread only posts the block, so this line
            // usually logs before the message is processed.
            Log.d(TAG, "=== callHandler 结束 ===")
        }
        
        /**
         * The native-side _fetchQueue always returns the empty array text "[]", whatever the page
         * has queued.
         */
        @JavascriptInterface
        fun _fetchQueue(): String {
            // 始终返回空队列
            return "[]"
        }
    }
    
    /**
     * 处理登录动作
     */
    private fun handleLoginAction(data: JSONObject?, callbackId: String?) {
        // Login needs READ_PHONE_STATE. Without it, the request waits in pendingCallback until the
        // explanation dialog or the system permission prompt resolves it.
        Log.d(TAG, "=== handleLoginAction 开始 ===")
        Log.d(TAG, "data: $data")
        Log.d(TAG, "callbackId: $callbackId")

        // 记录pending的回调
        pendingCallback = callbackId

        // 检查READ_PHONE_STATE权限
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "需要请求READ_PHONE_STATE权限，先显示说明对话框")
            showPermissionExplanationDialog()
            return
        }

        // 权限已授予，直接继续登录流程
        proceedWithLogin(callbackId)
    }

    /**
     * 显示权限申请说明对话框
     */
    private fun showPermissionExplanationDialog() {
        // Tapping agree only opens the system prompt; the page's reply then comes from
        // onRequestPermissionsResult.
        AlertDialog.Builder(this)
            .setTitle("权限申请说明")
            .setMessage("为了实现手机号一键登录功能，我们需要读取通话状态和移动网络信息。\n\n这将帮助您快速完成登录，无需输入手机号和验证码。")
            .setPositiveButton("同意授权") { dialog, _ ->
                dialog.dismiss()
                // 请求权限
                requestPermissions(
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    PERMISSION_REQUEST_CODE
                )
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
                // 用户拒绝权限，返回特定错误码给H5层
                val response = JSONObject().apply {
                    // 40010 is the same code onOtherLogin sends when the user picks
                    // verification-code login, so the page can treat a refusal the same way as
                    // that choice.
                    put("code", 40010)
                    put("message", "用户拒绝授权，请使用验证码登录")
                }
                // A negative-button tap dismisses the dialog, and dismiss does not fire the cancel
                // listener, so each dialog sends at most one of these two responses.
                sendResponseToH5(pendingCallback, response)
                pendingCallback = null
            }
            .setOnCancelListener { dialog ->
                Log.d(TAG, "用户点击返回按钮取消授权")
                // 取消按钮也返回错误
                val response = JSONObject().apply {
                    put("code", 40010)
                    put("message", "用户取消授权，请使用验证码登录")
                }
                // Fires on back press or on a touch outside the dialog; it clears the pending
                // callback the same way the negative button does.
                sendResponseToH5(pendingCallback, response)
                pendingCallback = null
            }
            .show()
    }

    /**
     * 权限结果回调
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only results carrying PERMISSION_REQUEST_CODE are handled. Both pending fields are
        // checked, because both flows use that code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which the system delivers when the prompt is
            // interrupted, counts as denied and takes the error branch.
            val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            if (allGranted) {
                Log.d(TAG, "✓ 所有权限已授予")
                // 继续执行登录流程（如果pendingCallback存在，说明是来自loginAction的请求）
                pendingCallback?.let { callback ->
                    Log.d(TAG, "权限已授予，继续执行登录流程")
                    // pendingCallback keeps its value here; proceedWithLogin answers through the
                    // id it is given, not through the field.
                    proceedWithLogin(callback)
                }

                // 处理权限请求的回调（如果是requestPhonePermission触发的）
                pendingPermissionCallback?.let { permCallback ->
                    pendingPermissionCallback = null
                    // The permission request is answered with code 0 before pre-fetch starts, so
                    // the page does not wait for the pre-fetch result.
                    sendResponseToH5(permCallback, JSONObject().apply {
                        put("code", 0)
                        put("message", "权限已授予")
                        put("granted", true)
                    })
                    // 权限通过后预取号
                    jVerifyHelper.preLogin { success, message ->
                        if (success) {
                            Log.d(TAG, "✓ 预取号成功")
                        } else {
                            Log.d(TAG, "✗ 预取号失败: $message")
                        }
                    }
                }
            } else {
                // Any single denial sends the error responses below to whichever of the two
                // requests is pending.
                Log.w(TAG, "✗ 部分权限被拒绝")

                // 找出被拒绝的权限
                permissions.forEachIndexed { index, permission ->
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // grantResults is indexed in parallel with permissions, so each denied
                        // entry is logged by name.
                        Log.w(TAG, "被拒绝的权限: $permission")
                    }
                }

                // 处理登录流程的回调
                pendingCallback?.let { callback ->
                    val response = JSONObject().apply {
                        // The login flow reports 40010, the same code its own dialog uses for a
                        // refusal.
                        put("code", 40010)
                        put("message", "用户拒绝授权，请使用验证码登录")
                    }
                    sendResponseToH5(callback, response)
                    pendingCallback = null
                }

                // 处理权限请求的回调
                pendingPermissionCallback?.let { permCallback ->
                    sendResponseToH5(permCallback, JSONObject().apply {
                        // The permission flow reports -1 with granted false, matching its own
                        // dialog's refusal response.
                        put("code", -1)
                        put("message", "用户拒绝授权")
                        put("granted", false)
                    })
                    pendingPermissionCallback = null
                }
            }
        }
    }

    /**
     * 显示手机权限申请说明对话框（用于预取号）
     */
    private fun showPhonePermissionExplanationDialog() {
        // Same text and prompt as the login dialog, but a refusal here answers
        // pendingPermissionCallback with code -1 instead of 40010.
        AlertDialog.Builder(this)
            .setTitle("权限申请说明")
            .setMessage("为了实现手机号一键登录功能，我们需要读取通话状态和移动网络信息。\n\n这将帮助您快速完成登录，无需输入手机号和验证码。")
            .setPositiveButton("同意授权") { dialog, _ ->
                dialog.dismiss()
                // 请求权限
                requestPermissions(
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    PERMISSION_REQUEST_CODE
                )
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
                // 用户拒绝权限，返回错误码给H5层
                val response = JSONObject().apply {
                    put("code", -1)
                    put("message", "用户拒绝授权")
                    put("granted", false)
                }
                sendResponseToH5(pendingPermissionCallback, response)
                pendingPermissionCallback = null
            }
            .setOnCancelListener { dialog ->
                Log.d(TAG, "用户点击返回按钮取消授权")
                // 取消按钮也返回错误
                val response = JSONObject().apply {
                    put("code", -1)
                    put("message", "用户取消授权")
                    put("granted", false)
                }
                sendResponseToH5(pendingPermissionCallback, response)
                pendingPermissionCallback = null
            }
            .show()
    }

    /**
     * 处理请求手机权限（用于预取号前的权限申请）
     */
    private fun handleRequestPhonePermission(data: JSONObject?, callbackId: String?) {
        // When the permission is already granted, the reply waits until preLogin calls back.
        // Otherwise it waits until the dialog or onRequestPermissionsResult resolves the request.
        Log.d(TAG, "=== handleRequestPhonePermission 开始 ===")
        Log.d(TAG, "data: $data")
        Log.d(TAG, "callbackId: $callbackId")

        // 记录pending的回调
        pendingPermissionCallback = callbackId

        // 检查READ_PHONE_STATE权限
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_PHONE_STATE权限已授予，开始预取号")

            // The pending id is cleared at once, because the reply below uses the captured
            // callbackId and not the field.
            pendingPermissionCallback = null

            // 预取号
            jVerifyHelper.preLogin { success, message ->
                if (success) {
                    Log.d(TAG, "✓ 预取号成功")
                } else {
                    Log.d(TAG, "✗ 预取号失败: $message")
                }

                // 返回预取号结果给H5
                val response = JSONObject().apply {
                    put("code", 0)
                    put("message", "权限已授予")
                    put("granted", true)
                }
                // Code 0 with granted true is sent whether pre-fetch succeeded or failed; only the
                // log shows which happened.
                sendResponseToH5(callbackId, response)
            }
        } else {
            // 请求权限
            Log.d(TAG, "需要请求READ_PHONE_STATE权限，显示说明对话框")
            // pendingPermissionCallback stays set so that the dialog or the permission result can
            // answer it.
            showPhonePermissionExplanationDialog()
        }
    }

    /**
     * 处理打开外部浏览器动作
     */
    private fun handleOpenBrowser(data: JSONObject?, callbackId: String?) {
        Log.d(TAG, "=== handleOpenBrowser 开始 ===")
        Log.d(TAG, "data: $data")
        Log.d(TAG, "callbackId: $callbackId")

        try {
            // A null data object gives a null url and a missing key gives an empty string; both
            // take the error branch below.
            val url = data?.optString("url")

            if (url.isNullOrEmpty()) {
                Log.w(TAG, "URL参数为空")
                val response = JSONObject().apply {
                    put("code", -1)
                    put("error", "URL参数不能为空")
                }
                sendResponseToH5(callbackId, response)
                return
            }

            Log.d(TAG, "准备打开外部浏览器: $url")

            // 使用Intent ACTION_VIEW打开外部浏览器
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // startActivity throws if no installed app can view the URI. The catch turns that into
            // a code -1 response carrying the exception message.
            startActivity(intent)

            Log.d(TAG, "成功打开外部浏览器")

            // 返回成功响应给H5
            val response = JSONObject().apply {
                put("code", 0)
                put("message", "成功打开浏览器")
            }
            sendResponseToH5(callbackId, response)

        } catch (e: Exception) {
            Log.e(TAG, "打开外部浏览器失败", e)
            val response = JSONObject().apply {
                put("code", -1)
                put("error", "打开浏览器失败: ${e.message}")
            }
            // Every outcome sends exactly one response: the empty-URL error, success, or this
            // failure.
            sendResponseToH5(callbackId, response)
        }

        Log.d(TAG, "=== handleOpenBrowser 结束 ===")
    }

    /**
     * 处理在应用内打开Web页面动作
     */
    private fun handlePushAction(data: JSONObject?, callbackId: String?) {
        Log.d(TAG, "=== handlePushAction 开始 ===")
        Log.d(TAG, "data: $data")
        Log.d(TAG, "callbackId: $callbackId")

        try {
            val url = data?.optString("url")
            val title = data?.optString("title").orEmpty().ifEmpty { "详情" }

            if (url.isNullOrEmpty()) {
                Log.w(TAG, "URL参数为空")
                val response = JSONObject().apply {
                    put("code", -1)
                    put("error", "URL参数不能为空")
                }
                sendResponseToH5(callbackId, response)
                return
            }

            Log.d(TAG, "准备打开Web页面: url=$url, title=$title")

            // The url and title travel to WebActivity as string extras under the keys "url" and
            // "title".
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            // Success is reported as soon as the activity is started, not after its page loads.
            startActivity(intent)

            Log.d(TAG, "成功打开Web页面")

            // 返回成功响应给H5
            val response = JSONObject().apply {
                put("code", 0)
                put("message", "成功打开页面")
            }
            sendResponseToH5(callbackId, response)

        } catch (e: Exception) {
            Log.e(TAG, "打开Web页面失败", e)
            val response = JSONObject().apply {
                put("code", -1)
                put("error", "打开页面失败: ${e.message}")
            }
            sendResponseToH5(callbackId, response)
        }

        Log.d(TAG, "=== handlePushAction 结束 ===")
    }

    /**
     * 继续执行登录流程（在权限授予后调用）
     */
    private fun proceedWithLogin(callbackId: String?) {
        // First checks through jVerifyHelper whether this network can use one-tap login, and only
        // then starts loginAuth. Every result is answered through callbackId.
        Log.d(TAG, "=== proceedWithLogin 开始 ===")

        // 检查当前网络环境是否支持一键登录
        Log.d(TAG, ">>> 检查网络环境是否支持一键登录")
        jVerifyHelper.checkVerifyEnable { isSupport ->
            Log.d(TAG, "<<< checkVerifyEnable 回调: isSupport=$isSupport")

            if (!isSupport) {
                Log.w(TAG, "当前网络环境不支持一键登录，返回错误给H5")
                val response = JSONObject().apply {
                    put("error", "当前网络环境不支持一键登录")
                    // 2016 tells the page that one-tap login is unavailable on the current
                    // network, as distinct from a failure during loginAuth.
                    put("code", 2016)
                }
                sendResponseToH5(callbackId, response)
                return@checkVerifyEnable
            }

            // 网络环境支持，启动极光一键登录授权页面
            Log.d(TAG, ">>> 启动极光一键登录 loginAuth")

            try {
                // Exactly one of the three callbacks is expected to answer the page; an exception
                // thrown by the call itself is answered by the catch below.
                jVerifyHelper.loginAuth(
                    onSuccess = { loginToken ->
                        Log.d(TAG, "<<< loginAuth 成功回调")
                        Log.d(TAG, "loginToken 长度: ${loginToken.length}")

                        // 返回token给H5层
                        val response = JSONObject().apply {
                            // On success the page receives code 0 together with the loginToken.
                            put("code", 0)
                            put("token", loginToken)
                            put("message", "登录成功")
                        }
                        sendResponseToH5(callbackId, response)
                    },
                    onFailed = { code, content ->
                        Log.e(TAG, "<<< loginAuth 失败回调")
                        Log.e(TAG, "code: $code, message: $content")

                        // 返回错误给H5层
                        val response = JSONObject().apply {
                            // The failure code and message from jVerifyHelper are passed to the
                            // page unchanged.
                            put("error", content)
                            put("code", code)
                        }
                        sendResponseToH5(callbackId, response)
                    },
                    onOtherLogin = { buttonId ->
                        Log.d(TAG, "<<< 其他登录方式回调: $buttonId")

                        // 根据按钮ID返回对应的响应给H5层
                        val response = JSONObject().apply {
                            // The button id itself becomes the response code. For example, 40020
                            // is sent as code 40020 with the account-password message, and any id
                            // other than 40010 or 40020 gets the generic message.
                            put("code", buttonId)
                            put("message", when (buttonId) {
                                40010 -> "用户选择验证码登录"
                                40020 -> "用户选择账号密码登录"
                                else -> "用户选择其他登录方式"
                            })
                        }
                        sendResponseToH5(callbackId, response)
                    }
                )
                Log.d(TAG, "loginAuth 调用完成，等待回调...")
            } catch (e: Exception) {
                Log.e(TAG, "调用 loginAuth 异常", e)
                val response = JSONObject().apply {
                    put("error", "调用登录失败: ${e.message}")
                    put("code", -1)
                }
                sendResponseToH5(callbackId, response)
            }
        }

        // Logged once checkVerifyEnable returns, whether or not its callback has run yet.
        Log.d(TAG, "=== handleLoginAction 结束 ===")
    }
    
    /**
     * 当前页面是否为H5站点自身的页面（只有它可以调用bridge）
     */
    private fun isShopPage(): Boolean {
        // A WebView with no current URL yields false, so bridge calls are rejected before any page
        // has loaded.
        val uri = Uri.parse(webView.url ?: return false)
        val shop = Uri.parse(SHOP_URL)
        return uri.scheme == shop.scheme && uri.host == shop.host
    }

    /**
     * 发送响应数据给H5
     */
    fun sendResponseToH5(callbackId: String?, response: Any) {
        // Both null and empty ids are dropped; an empty id arrives whenever a message had no
        // callbackId, because optString returns an empty string.
        if (callbackId.isNullOrEmpty()) {
            Log.w(TAG, "callbackId为空，无法返回响应")
            return
        }

        // Wrapped in runOnUiThread because evaluateJavascript must run on the UI thread and this
        // method is reached from WebView and jVerifyHelper callbacks.
        runOnUiThread {
            // The callback id and String responses go through JSONObject.quote, while a JSONObject
            // is inserted as its JSON text. For example, id cb_7 with {"code":0} builds message
            // {responseId:"cb_7", responseData:{"code":0}}. The page's _handleMessageFromObjC then
            // calls _callbacks["cb_7"] with that data and deletes the entry.
            try {
                // 构造JavaScript代码，调用bridge的handleMessage；字符串均按JS字面量转义
                val js = """
                    (function() {
                        var message = {
                            responseId: ${JSONObject.quote(callbackId)},
                            responseData: ${if (response is String) JSONObject.quote(response) else response.toString()}
                        };
                        WebViewJavascriptBridge._handleMessageFromObjC(JSON.stringify(message));
                    })();
                """.trimIndent()

                Log.d(TAG, "发送响应给H5: $callbackId")
                // No result callback is passed. If the page has no callback registered under this
                // id, only the page logs a warning, and nothing reaches the native side.
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.e(TAG, "发送响应失败", e)
            }
        }
    }

}
