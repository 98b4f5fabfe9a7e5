/*
 * Shows one web page: the launching intent's "title" extra becomes the activity title, and its
 * "url" extra, or an empty string when absent, loads in a JavaScript-enabled WebView.
 */
package com.pelnolin.csy

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * 应用内Web页面：标题显示在ActionBar，内容为加载url的WebView
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
