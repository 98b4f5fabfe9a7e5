// Stand-in for the JVerification SDK's callbacks and privacy entry (the registry doesn't serve the SDK).
package cn.jiguang.verifysdk.api

import android.content.Context
import android.view.View

import org.json.JSONObject

interface PreLoginListener {
    fun onResult(code: Int, content: String, jsonObj: JSONObject)
}

interface VerifyListener {
    fun onResult(code: Int, content: String, operator: String, jsonObj: JSONObject)
}

interface JVerifyUIClickCallback {
    fun onClicked(context: Context, view: View)
}

class PrivacyBean(val name: String, val url: String, val separator: String)
