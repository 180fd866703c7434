/*
 * Hosts a full-screen WebView that shows the hosted service page, with IsshoTsuchoWebViewClient
 * turning mtlink URLs into commands. On each resume, onResume either reloads the page already
 * shown or, on first display, checks the stored token. A missing or almost-expired token starts
 * the PKCE login flow and closes this screen. A valid token builds the balances URL through
 * IsshoTsuchoServiceResource and loads it. Launch success and failure go to the shared listener in
 * IsshoTsuchoCompletionHandler, and the back key and results from child web views can close the
 * screen.
 */
package com.gallerio.it.internal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.gallerio.MoneytreeAuthOptions
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.internal.CoreOAuthFlowRouter
import com.gallerio.internal.MoneytreeLinkMobileClient
import com.gallerio.internal.TokenStorage
import com.gallerio.listener.Authorization
import java.util.regex.Pattern

class IsshoTsuchoActivity : AppCompatActivity() {
    private lateinit var itWebView: WebView
    private lateinit var configuration: MoneytreeLinkConfiguration
    private lateinit var mobileClient: MoneytreeLinkMobileClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The starter must put a serialized configuration under EXTRA_CONFIGURATION; the unchecked
        // cast throws if it is missing or of another type.
        configuration = intent.getSerializableExtra(EXTRA_CONFIGURATION) as MoneytreeLinkConfiguration

        mobileClient = MoneytreeLinkMobileClient(configuration)

        // The settings are applied before the client is attached and before any URL is loaded, so
        // the first page already runs with JavaScript and DOM storage on.
        itWebView = with(WebView(this)) {
            with(settings) {
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                domStorageEnabled = true
                databaseEnabled = true
            }
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = true
            // This client turns mtlink URLs into handler commands and finishes this activity on
            // page load errors.
            webViewClient = IsshoTsuchoWebViewClient(activity = this@IsshoTsuchoActivity, configuration = configuration)
            // with returns its last expression, so the configured WebView itself becomes
            // itWebView.
            this
        }

        setContentView(itWebView)
    }

    override fun onStart() {
        super.onStart()
        // Remove the Activity transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        super.onResume()
        // A non-null originalUrl means a page was already loaded, so coming back to the screen
        // only refreshes it instead of repeating the token check.
        if (itWebView.originalUrl != null) {
            itWebView.reload()
        } else {
            // Clean up WebView to ensure that it doesn't attempt to draw before loading.
            itWebView.loadUrl("about:blank")
            itWebView.visibility = View.INVISIBLE
            val token = TokenStorage.shared.moneytreeToken
            // Tokens that are close to expiring are treated like missing ones, so the web page is
            // never opened with a token about to lapse.
            if (token == null || token.isAlmostExpired()) {
                val flowRouter = CoreOAuthFlowRouter(this)
                val preferences = getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)
                val handler = PFMAuthHandler()
                val builder = MoneytreeAuthOptions.Builder()
                builder.authorizationHandler(object : Authorization.OnCompletionListener {
                    override fun onSuccess(accessToken: String) {
                    }

                    override fun onError(exception: MoneytreeLinkException) {
                    }
                })

                // The options are built from the same configuration the WebView uses, so login
                // runs against the same environment and client.
                val options = builder.build(configuration)
                mobileClient.startPKCEFlow(
                        router = flowRouter,
                        preferences = preferences,
                        authCodeHandler = handler,
                        moneytreeAuthOptions = options
                )

                // This will stop IsshoTsucho flow
                finish()
            } else {
                // getAccessToken can still return null here; serviceUrl then returns null and the
                // else branch below reports UNAUTHORIZED.
                val accessToken = token.getAccessToken()
                val preferences = getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)
                val resource = IsshoTsuchoServiceResource(preferences, configuration)
                val url = resource.serviceUrl(accessToken)

                if (url != null) {
                    // The WebView stays hidden until a real URL is loaded, so the about:blank
                    // placeholder is never shown.
                    itWebView.loadUrl(url.toString())
                    itWebView.visibility = View.VISIBLE
                    IsshoTsuchoCompletionHandler.handler?.onLaunchedIsshoTsucho()
                } else {
                    IsshoTsuchoCompletionHandler.handler?.onFailedToLaunch(MoneytreeLinkException(MoneytreeLinkException.Error.UNAUTHORIZED))
                    finish()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event)
        }
        // On the balances and points screens, back closes the window
        val pattern = Pattern.compile("app/pfm/(balances|points)\\?")
        // A null URL is matched as an empty string, which never matches, so the check falls
        // through to the history and close cases.
        val matcher = pattern.matcher(itWebView.url ?: "")
        if (matcher.find()) {
            finish()
            return true
        }
        if (itWebView.canGoBack()) {
            itWebView.goBack()
            return true
        }
        // With no history left, back closes the screen instead of leaving an empty WebView.
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a result carrying this exact action closes the screen; any other result leaves it
        // open.
        if (data?.action == "LinkWebViewActivity.CloseWebView") {
            this.finish()
        }
    }

    companion object {
        /**
         * The request code that IsshoTsuchoWebViewClient passes to its flow router, so child web
         * views return their results to onActivityResult here.
         */
        const val REQ_CODE = 100

        const val EXTRA_CONFIGURATION = "EXTRA_CONFIGURATION"
    }
}
