// Stand-in for the JVerification SDK (one-click login through the phone's carrier), which the registry
// doesn't serve. No carrier is asked: it answers from this device's state (init, an active mobile
// network), shows its authorization page as a full-screen Dialog over the calling activity, and its
// login button gives a new random token.
package cn.jiguang.verifysdk.api

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import org.json.JSONObject

import java.util.UUID

object JVerificationInterface {
    private const val TAG = "JVerificationInterface"
    private const val NOT_SUPPORTED = "network not supported for one-click login"

    private val mainHandler = Handler(Looper.getMainLooper())
    private var debug = false
    private var initialized = false
    private var prefetched = false
    private var config = JVerifyUIConfig()
    private var authPage: Dialog? = null

    private fun log(message: String) {
        if (debug) Log.d(TAG, message)
    }

    private fun image(context: Context, name: String?) =
        name?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }
            ?.takeIf { it != 0 }?.let { context.getDrawable(it) }

    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    /**
     * Init succeeds at once and reads no app key, unlike the SDK, which needs the app key
     * configured in the manifest.
     */
    fun init(context: Context) {
        initialized = true
        log("init: ${context.packageName}")
    }

    fun checkVerifyEnable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        return initialized && network?.isConnected == true && network.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * The timeout is only logged and no request is made, while the SDK's preLogin bounds its
     * carrier request with it.
     */
    fun preLogin(context: Context, timeout: Int, listener: PreLoginListener) {
        val enabled = checkVerifyEnable(context)
        prefetched = enabled
        log("preLogin: enabled=$enabled, timeout=$timeout")
        mainHandler.post {
            if (enabled) listener.onResult(7000, "number prefetched", JSONObject())
            else listener.onResult(2016, NOT_SUPPORTED, JSONObject())
        }
    }

    fun clearPreLoginCache() {
        prefetched = false
    }

    fun setCustomUIWithConfig(config: JVerifyUIConfig) {
        this.config = config
    }

    fun dismissLoginAuthActivity() {
        log("dismissLoginAuthActivity")
        authPage?.dismiss()
    }

    fun loginAuth(context: Context, autoFinish: Boolean, listener: VerifyListener) {
        val missing = config.imagePaths().firstOrNull { image(context, it) == null }
        log("loginAuth: prefetched=$prefetched, missing image=$missing")
        when {
            !checkVerifyEnable(context) -> mainHandler.post { listener.onResult(2016, NOT_SUPPORTED, "", JSONObject()) }
            missing != null -> mainHandler.post { listener.onResult(6003, "drawable not found: $missing", "", JSONObject()) }
            else -> showAuthPage(context, config, autoFinish, listener)
        }
    }

    private fun showAuthPage(context: Context, config: JVerifyUIConfig, autoFinish: Boolean, listener: VerifyListener) {
        val page = Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        var answered = false
        val root = RelativeLayout(context)
        root.addView(ImageView(context).apply {
            setImageDrawable(image(context, config.navReturnImgPath))
            setOnClickListener { page.dismiss() }
        })
        val privacy = CheckBox(context).apply {
            text = config.privacyText + config.privacyBeans.joinToString(config.privacySeparator) { it.name }
            isChecked = config.privacyState
            buttonDrawable = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_checked), image(context, config.checkedImgPath))
                addState(intArrayOf(), image(context, config.uncheckedImgPath))
            }
        }
        val login = Button(context).apply {
            text = config.logBtnText
            background = image(context, config.logBtnImgPath)
            setOnClickListener {
                if (privacy.isChecked && !answered) {
                    answered = true
                    listener.onResult(6000, UUID.randomUUID().toString(), "", JSONObject())
                    if (autoFinish) page.dismiss()
                }
            }
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(login)
            addView(privacy)
        }
        root.addView(column, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })
        config.navControlViews.forEach { (view, callback) ->
            view.setOnClickListener { callback.onClicked(context, it) }
            root.addView(view)
        }
        config.customViews.forEach { (view, finish, callback) ->
            if (callback != null) view.setOnClickListener {
                callback.onClicked(context, it)
                if (finish) page.dismiss()
            }
            root.addView(view)
        }
        page.setContentView(root)
        // A Dialog runs its dismiss listener from the main looper, after the work under way.
        page.setOnDismissListener {
            if (authPage === page) authPage = null
            if (!answered) {
                answered = true
                listener.onResult(6002, "login page closed", "", JSONObject())
            }
        }
        authPage = page
        page.show()
    }
}
