/*
 * Shows the URI from its Intent in a web view that runs JavaScript and catches navigations to any
 * mtlink scheme. A login redirect goes to MoneytreeLinkMobileClient.handleRedirect, and a close
 * action leaves an OK result for the calling activity. Both of these finish the screen.
 */
package com.gallerio.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The child web view: it loads the URI of its Intent and catches the app's mtlink URLs.
 */
class LinkWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null URL is left to the web view.
                val uri = Uri.parse(url ?: return false)
                if (uri.scheme?.startsWith("mtlink") != true) {
                    // False lets the web view load every other URL itself.
                    return false
                }
                // Only close asks the activity below to close too.
                if (!MoneytreeLinkMobileClient.handleRedirect(uri)) {
                    if (uri.getQueryParameter("action") != "close") {
                        // Any other mtlink command is consumed and leaves the screen open.
                        return true
                    }
                    // The caller gets this action string with RESULT_OK; IsshoTsuchoActivityTest
                    // expects the screen below to close when it receives it.
                    setResult(Activity.RESULT_OK, Intent("LinkWebViewActivity.CloseWebView"))
                }
                finish()
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(intent.data.toString())
    }
}
