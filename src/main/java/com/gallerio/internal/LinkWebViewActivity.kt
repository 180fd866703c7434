package com.gallerio.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The SDK's child web view. It loads the URI of its Intent and catches the app's mtlink URLs.
 */
class LinkWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = LinkWebViewClient(this)
        setContentView(webView)
        webView.loadUrl(intent.data.toString())
    }

    private class LinkWebViewClient(private val activity: Activity) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val uri = Uri.parse(url ?: return false)
            if (uri.scheme?.startsWith("mtlink") != true) {
                return false
            }
            // The login redirect and the close command both end this web view; only close asks
            // the activity below to close too.
            if (MoneytreeLinkMobileClient.handleRedirect(uri)) {
                activity.finish()
            } else if (uri.getQueryParameter("action") == "close") {
                activity.setResult(Activity.RESULT_OK, Intent(ACTION_CLOSE_WEB_VIEW))
                activity.finish()
            }
            return true
        }
    }

    companion object {
        const val ACTION_CLOSE_WEB_VIEW = "LinkWebViewActivity.CloseWebView"
    }
}
