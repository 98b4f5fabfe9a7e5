/*
 * Wraps the SDK's one-tap phone-number login for a given Context. It covers checking availability,
 * prefetching the number, showing a customized authorization screen, and closing that screen or
 * clearing the prefetch cache. checkVerifyEnable, preLogin and loginAuth first call
 * ensureJVerifyInitialized, which hands off to the application's lazy initializer. loginAuth
 * builds the screen configuration, adds a back button and two alternative-login links, starts the
 * SDK, and turns its asynchronous result codes into onSuccess, onFailed or onOtherLogin. The
 * isLoginCompleted flag is shared by the click handlers and the result listener, so the first
 * outcome of a session wins and later SDK results are dropped or reported as a cancel.
 */
package com.pelnolin.csy

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.PrivacyBean
import cn.jiguang.verifysdk.api.VerifyListener

import org.json.JSONObject

/**
 * 极光一键登录辅助类
 */
class JVerifyHelper(private val context: Context) {

    companion object {
        private const val TAG = "JVerifyHelper"
        
        /**
         * 将dp值转换为px值
         */
        private fun dp2px(context: Context, dp: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds positive results to the nearest pixel. For
            // example, 15dp at density 2.75 gives 41.25 + 0.5 = 41.75, which becomes 41.
            return (dp * scale + 0.5f).toInt()
        }
    }

    /**
     * Set by whichever of the back button, an alternative-login link or the SDK result comes
     * first. Later arrivals check it and do not act again. loginAuth resets it at the start of
     * every session.
     */
    private var isLoginCompleted = false

    /**
     * 确保极光认证SDK在需要使用前已完成初始化
     */
    private fun ensureJVerifyInitialized() {
        val appContext = context.applicationContext
        // Initialization only happens when the application object is MyApplication. With any other
        // Application subclass this method does nothing, and the SDK is never initialized here.
        if (appContext is MyApplication) {
            MyApplication.initJVerifyIfNeeded(appContext)
        }
    }

    /**
     * 检查是否支持一键登录（检查当前网络环境）
     *
     * @param callback 回调函数，参数表示是否支持
     */
    fun checkVerifyEnable(callback: (Boolean) -> Unit) {
        ensureJVerifyInitialized()
        // This SDK answer is the only value passed to the callback. The network and permission
        // checks below only write diagnostic logs.
        val isEnable = JVerificationInterface.checkVerifyEnable(context)
        
        // 添加详细日志
        Log.d(TAG, "=== checkVerifyEnable 检查结果 ===")
        Log.d(TAG, "isEnable: $isEnable")
        
        // 检查网络连接
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null result means no active network, which is handled by the else branch further down.
        val networkInfo = connectivityManager.activeNetworkInfo
        
        if (networkInfo != null) {
            Log.d(TAG, "网络已连接")
            Log.d(TAG, "网络类型: ${networkInfo.typeName}")
            Log.d(TAG, "网络子类型: ${networkInfo.subtypeName}")
            Log.d(TAG, "是否已连接: ${networkInfo.isConnected}")
            // The branches only choose which log message to write. A Wi-Fi connection gets a
            // warning, while a mobile connection logs possible causes only when the SDK reported
            // false.
            when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> {
                    Log.w(TAG, "✗ 当前使用WiFi网络")
                    Log.w(TAG, "极光一键登录需要移动网络（4G/5G），请关闭WiFi使用移动数据")
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    Log.d(TAG, "✓ 当前使用移动网络（4G/5G）")
                    if (!isEnable) {
                        Log.w(TAG, "✗ 移动网络环境下仍不支持，可能原因：")
                        Log.w(TAG, "  1. SIM卡运营商不支持（需要中国移动/联通/电信）")
                        Log.w(TAG, "  2. 手机号码不是本机号码")
                        Log.w(TAG, "  3. 极光SDK初始化失败")
                        Log.w(TAG, "  4. 缺少READ_PHONE_STATE权限")
                    }
                }
                else -> {
                    Log.w(TAG, "✗ 未知网络类型: ${networkInfo.type}")
                }
            }
        } else {
            Log.e(TAG, "✗ 网络未连接")
        }
        
        // 检查权限
        val hasPhonePermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "READ_PHONE_STATE权限: ${if (hasPhonePermission) "已授予" else "未授予"}")
        if (!hasPhonePermission) {
            Log.e(TAG, "✗ 缺少READ_PHONE_STATE权限，这是一键登录的必需权限")
        }
        
        // The callback runs synchronously on the caller's thread, after all the logging above.
        callback(isEnable)
    }

    /**
     * 预取手机号码
     *
     * @param callback 回调函数，参数：success - 是否成功，message - 消息
     */
    fun preLogin(callback: (Boolean, String) -> Unit) {
        ensureJVerifyInitialized()
        Log.d(TAG, "=== preLogin 开始调用 ===")
        Log.d(TAG, "context: $context")
        
        try {
            // Passes a 5000 ms timeout. The listener is called later, asynchronously, so the
            // callback fires after this method has returned.
            JVerificationInterface.preLogin(context, 5000, object : PreLoginListener {
                override fun onResult(code: Int, content: String, jsonObj: JSONObject) {
                    Log.d(TAG, "=== preLogin onResult 回调 ===")
                    Log.d(TAG, "code: $code")
                    Log.d(TAG, "content: $content")
                    Log.d(TAG, "jsonObj: $jsonObj")
                    
                    // 预取号结果
                    if (code == 7000) {
                        Log.d(TAG, "✓ 预取号成功")
                        callback(true, "预取号成功")
                    } else {
                        Log.e(TAG, "✗ 预取号失败: code=$code, content=$content")
                        callback(false, "预取号失败: $content")
                    }
                }
            })
            Log.d(TAG, "JVerificationInterface.preLogin 调用完成，等待回调...")
        } catch (e: Exception) {
            Log.e(TAG, "调用 preLogin 异常", e)
            callback(false, "调用预取号异常: ${e.message}")
        }
        // Logged before the asynchronous prefetch result arrives.
        Log.d(TAG, "=== preLogin 结束 ===")
    }

    /**
     * 启动一键登录授权页面
     *
     * @param onSuccess 登录成功回调，参数：loginToken - 登录令牌
     * @param onFailed 登录失败回调，参数：code - 错误码，message - 错误消息
     * @param onOtherLogin 其他登录方式回调，参数：operateType - 操作类型
     */
    fun loginAuth(onSuccess: (String) -> Unit, onFailed: (Int, String) -> Unit, onOtherLogin: ((Int) -> Unit)? = null) {
        ensureJVerifyInitialized()
        Log.d(TAG, "=== loginAuth 开始调用 ===")
        Log.d(TAG, "context: $context")
        
        // Reset so the new session's clicks and SDK result are accepted even if an earlier session
        // finished.
        isLoginCompleted = false
        // A local variable per call, captured by both link click handlers and by the result
        // listener. It records that the caller has already been routed to another login method, so
        // the SDK's later result must not be reported as a failure.
        var otherLoginHandled = false // 标记是否已处理其他登录方式
        
        // The try covers both building the UI and launching the SDK. Any exception in either step
        // becomes onFailed(-1, message).
        try {
            // 创建自定义UI配置
            val builder = JVerifyUIConfig.Builder()
            
            // 导航栏配置 - 白色背景
            builder.setNavColor(Color.WHITE)
                .setNavText("")
                .setNavTextColor(Color.BLACK)
                .setNavReturnImgPath("ic_back")
            
            // Logo配置
            builder.setLogoHidden(false)
                .setLogoOffsetY(120)
                .setLogoWidth(80)
                .setLogoHeight(80)
            
            // 手机号码配置
            builder.setNumberColor(0xFF333333.toInt())
                .setNumberSize(30)
                .setNumFieldOffsetY(230)
            
            // slogan配置
            builder.setSloganTextColor(0xFF999999.toInt())
                .setSloganTextSize(14)
                .setSloganOffsetY(280)
            
            // 登录按钮配置
            builder.setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(0xFF333333.toInt())
                .setLogBtnTextSize(16)
                .setLogBtnWidth(340)
                .setLogBtnHeight(50)
                .setLogBtnOffsetY(360)
                .setLogBtnImgPath("login_btn_bg_selector")
            
            // 隐私协议配置
            builder.setPrivacyState(false)
                .setPrivacyCheckboxHidden(false)
                .setLogBtnTextBold(true)
                .setPrivacyCheckboxSize(18)
                .setCheckedImgPath("privacy_checkbox_checked")
                .setUncheckedImgPath("privacy_checkbox_unchecked")
                .setPrivacyTextCenterGravity(false)  // 设置为左对齐
                .setPrivacyOffsetX(30)  // 左边距
                .setPrivacyTextSize(12)
                .setAppPrivacyColor(0xFF999999.toInt(), 0xFF333333.toInt())
                .setPrivacyText("未注册的手机号登录后将自动生成账号，且代表您已阅读并同意", "、")
                .setPrivacyWithBookTitleMark(true)  // 显示书名号 《》

            // 协议名称与链接
            val privacyList = ArrayList<PrivacyBean>()
            // Each entry carries a display name, an address and an empty third argument. They
            // appear in the consent text in list order, joined by the separator passed to
            // setPrivacyText.
            privacyList.add(PrivacyBean(
                "用户协议",
                "https://m.app.example/pages/article/info?id=100009",
                ""
            ))
            privacyList.add(PrivacyBean(
                "隐私政策",
                "https://m.app.example/pages/article/info?id=100010",
                ""
            ))

            builder.setPrivacyNameAndUrlBeanList(privacyList)
                .setPrivacyOffsetY(220)
                .setStatusBarDarkMode(true)
                .setStatusBarHidden(true)  // 隐藏状态条
                .setVirtualButtonTransparent(true)
            
            // 添加自定义导航栏返回按钮（左上角，加大）
            val navBackButton = TextView(context).apply {
                text = "←"
                textSize = 40f  // 加大文字
                setTextColor(Color.parseColor("#333333"))
                gravity = Gravity.CENTER
                setPadding(dp2px(context, 15f), dp2px(context, 15f), dp2px(context, 15f), dp2px(context, 15f))
                
                val params = RelativeLayout.LayoutParams(
                    dp2px(context, 80f),
                    dp2px(context, 80f)
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.topMargin = dp2px(context, 10f)  // 顶部距离10dp
                params.leftMargin = dp2px(context, 10f)
                layoutParams = params
            }
            
            // 设置返回按钮点击事件，直接关闭授权页面
            builder.addNavControlView(navBackButton, object : JVerifyUIClickCallback {
                // Marks the session finished without setting otherLoginHandled. Any result the SDK
                // reports after the dismiss therefore goes to the early-return branch of the
                // listener, which reports it as onFailed(6001, "").
                override fun onClicked(context: Context, view: View) {
                    Log.d(TAG, "点击返回按钮")
                    if (!isLoginCompleted) {
                        isLoginCompleted = true
                    }
                    JVerificationInterface.dismissLoginAuthActivity()
                }
            })
            
            // 创建一个自定义View来显示"验证码登录"和"账号密码登录"
            // 这些文字会显示在极光授权页面上
            val customContainer = RelativeLayout(context).apply {
                // The container only centres horizontally. Its children are laid out left to right
                // by RIGHT_OF rules, and the container as a whole sits 440dp from the top.
                val containerParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                containerParams.topMargin = dp2px(context, 440f)  // 距离顶部440dp
                layoutParams = containerParams
            }
            
            // "验证码登录"文字
            val otherLoginText = TextView(context).apply {
                text = "验证码登录"
                textSize = 15f
                setTextColor(0xFF666666.toInt())
                gravity = Gravity.CENTER
                // A generated id is needed because the separator uses RIGHT_OF to anchor to this
                // view. The account link has no id because nothing anchors to it.
                id = View.generateViewId()
                
                // The guard lets only the first of the back button and the two links take effect.
                // The screen is dismissed before onOtherLogin runs, with 40010 passed as the
                // operate type for this link.
                setOnClickListener {
                    Log.d(TAG, "点击验证码登录")
                    if (!isLoginCompleted) {
                        isLoginCompleted = true
                        otherLoginHandled = true
                        JVerificationInterface.dismissLoginAuthActivity()
                        onOtherLogin?.invoke(40010)
                    }
                }
            }
            
            val otherLoginParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            customContainer.addView(otherLoginText, otherLoginParams)
            
            // "|"分隔符
            val separator = TextView(context).apply {
                text = "  |  "
                textSize = 15f
                setTextColor(0xFFCCCCCC.toInt())
                id = View.generateViewId()
            }
            
            val separatorParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // Puts the separator immediately to the right of the verification-code link.
            separatorParams.addRule(RelativeLayout.RIGHT_OF, otherLoginText.id)
            customContainer.addView(separator, separatorParams)
            
            // "账号密码登录"文字
            val accountLoginText = TextView(context).apply {
                text = "账号密码登录"
                textSize = 15f
                setTextColor(0xFF666666.toInt())
                gravity = Gravity.CENTER
                
                setOnClickListener {
                    Log.d(TAG, "点击账号密码登录")
                    // Works like the verification-code link but passes 40020 to onOtherLogin. The
                    // shared flag means whichever control is tapped first wins.
                    if (!isLoginCompleted) {
                        isLoginCompleted = true
                        otherLoginHandled = true
                        JVerificationInterface.dismissLoginAuthActivity()
                        onOtherLogin?.invoke(40020)
                    }
                }
            }
            
            val accountLoginParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // Chains the account link after the separator, giving the order code link, separator,
            // account link.
            accountLoginParams.addRule(RelativeLayout.RIGHT_OF, separator.id)
            customContainer.addView(accountLoginText, accountLoginParams)
            
            // 将自定义容器添加到极光授权页面
            builder.addCustomView(customContainer, false, null)
            
            // 应用配置
            JVerificationInterface.setCustomUIWithConfig(builder.build())
            Log.d(TAG, "UI配置已设置")

            // 启动授权页面
            Log.d(TAG, "调用 JVerificationInterface.loginAuth...")
            // Launches the authorization screen. The outcome arrives only through this listener,
            // which may run after this method has returned.
            JVerificationInterface.loginAuth(context, true, object : VerifyListener {
                override fun onResult(code: Int, content: String, operator: String, jsonObj: JSONObject) {
                    // 登录结果已处理过时，按用户取消回调（已由其他登录方式处理时不再回调）
                    if (isLoginCompleted) {
                        Log.w(TAG, "登录已完成，忽略回调: code=$code")
                        if (!otherLoginHandled) onFailed(6001, "")
                        return
                    }
                    
                    // Set before dispatching so that any further result the SDK delivers for this
                    // session takes the early-return branch above.
                    isLoginCompleted = true
                    
                    Log.d(TAG, "=== loginAuth onResult 回调 ===")
                    Log.d(TAG, "code: $code")
                    // 成功时 content 为 loginToken，不写入日志
                    Log.d(TAG, "content: ${if (code == 6000) "***" else content}")
                    Log.d(TAG, "operator: $operator")
                    Log.d(TAG, "jsonObj: $jsonObj")
                    
                    // Each SDK code gets a caller-facing message. For example, code 6003 becomes
                    // onFailed(6003, UI resource error text), and an unlisted code 2016 with empty
                    // content becomes onFailed(2016, "登录失败").
                    when (code) {
                        4033 -> {
                            Log.e(TAG, "✗ AppKey不支持一键登录服务")
                            Log.e(TAG, "请检查：1.AppKey是否正确 2.是否在极光后台开通了一键登录服务")
                            onFailed(code, "AppKey不支持一键登录\n请在极光后台开通服务")
                        }
                        6000 -> {
                            // A success code with an empty token is still reported as a failure,
                            // keeping code 6000, so onSuccess only ever receives a non-empty
                            // token.
                            if (content.length > 0) {
                                Log.d(TAG, "✓ 登录成功")
                                onSuccess(content)
                            } else {
                                Log.e(TAG, "✗ 登录成功但未获取到token")
                                onFailed(code, "登录成功但未获取到token")
                            }
                        }
                        6001 -> {
                            Log.w(TAG, "✗ 用户取消登录")
                            onFailed(code, "用户取消登录")
                        }
                        6002 -> {
                            Log.w(TAG, "✗ 获取loginToken失败或取消")
                            // 如果已经处理了其他登录方式，不再传递错误消息
                            if (!otherLoginHandled) {
                                // Passes an empty message, so the caller can tell this case apart
                                // from the texted failures.
                                onFailed(code, "")
                            } else {
                                Log.d(TAG, "已由其他登录方式处理，忽略6002错误")
                            }
                        }
                        6003 -> {
                            Log.e(TAG, "✗ UI资源加载异常")
                            Log.e(TAG, "运营商: $operator, 详情: $jsonObj")
                            onFailed(code, "UI资源加载异常\n请检查UI配置或使用默认UI")
                        }
                        else -> {
                            Log.e(TAG, "✗ 登录失败: code=$code, content=$content")
                            // Uses the SDK's content as the message when it has one, otherwise a
                            // generic failure text.
                            onFailed(code, if (content.isEmpty()) "登录失败" else content)
                        }
                    }
                }
            })
            Log.d(TAG, "JVerificationInterface.loginAuth 调用完成")
        } catch (e: Exception) {
            Log.e(TAG, "调用 JVerificationInterface.loginAuth 异常", e)
            // Reports -1, a code outside the SDK's range, so the caller can tell a local exception
            // from an SDK result. isLoginCompleted stays false in this path.
            onFailed(-1, "调用登录接口异常: ${e.message}")
        }
        // Logged before the asynchronous login result arrives.
        Log.d(TAG, "=== loginAuth 结束 ===")
    }

    /**
     * 关闭授权页面
     */
    fun dismissLoginAuth() {
        // Closes the screen without setting isLoginCompleted, so a result the SDK then delivers
        // still goes through the normal code mapping in loginAuth.
        JVerificationInterface.dismissLoginAuthActivity()
    }

    /**
     * 清除预取号缓存
     */
    fun clearPreLoginCache() {
        // After clearing, a new preLogin call is needed before a prefetched number is available
        // again.
        JVerificationInterface.clearPreLoginCache()
    }
}
