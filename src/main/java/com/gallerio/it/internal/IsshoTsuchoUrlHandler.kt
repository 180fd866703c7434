/*
 * Carries out commands that the web page sends as parsed mtlink parameters, chosen by the "action"
 * value. go-to-url and open_vault each need a stored access token and open a child web view
 * through the router. close finishes the hosting activity. Requests with no action, with an
 * unknown action, or that fail a check are ignored without any error.
 */
package com.gallerio.it.internal

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.internal.OAuthFlowRouter
import com.gallerio.internal.Service
import com.gallerio.internal.TokenStorage
import com.gallerio.internal.VaultResource

class IsshoTsuchoUrlHandler(
    private val activity: Activity,
    private val configuration: MoneytreeLinkConfiguration,
    private val router: OAuthFlowRouter
) {
    fun handleRequest(params: Map<String, String>) {
        // A map without "action" does nothing; action values that no branch matches also fall
        // through silently.
        val action: String = params["action"] ?: return
        when (action) {
            IT_APP_COMMAND_GO_TO_URL -> {
                // Without a stored token or an access token, the command is dropped rather than
                // opening a page that is not logged in.
                val moneytreeToken = TokenStorage.shared.moneytreeToken ?: return
                val accessToken = moneytreeToken.getAccessToken() ?: return

                val baseUrl = params["url"] ?: return
                // Only https URLs on the App service authority for the current environment are
                // opened. Any other scheme or host is ignored, so the access token is added only
                // to that service's URLs.
                if (!isServiceUrl(baseUrl)) {
                    return
                }
                val uriString = StringBuilder(baseUrl)
                // access_token parameter should always be present
                uriString.append("&access_token=$accessToken")

                // The value is copied as received. For example, noexpress=1 adds "&noexpress=1"
                // after the access_token part.
                if (params.containsKey(IT_QUERY_PARAMETER_NO_EXPRESS)) {
                    uriString.append("&${IT_QUERY_PARAMETER_NO_EXPRESS}=${params[IT_QUERY_PARAMETER_NO_EXPRESS]}")
                }

                val uri = Uri.parse(uriString.toString())
                router.openWebView(uri)
            }
            IT_APP_ACTION_OPEN_VAULT -> {
                val moneytreeToken = TokenStorage.shared.moneytreeToken ?: return
                val accessToken = moneytreeToken.getAccessToken() ?: return

                // This uses the same preferences file name as the activity, so the vault URL gets
                // the same stored configuration values.
                val preferences = activity.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)
                val uri = VaultResource(preferences, configuration).serviceUrl(accessToken)

                router.openWebView(uri)
            }
            IT_APP_ACTION_CLOSE -> {
                activity.finish()
                // Calling overridePendingTransition right after finish turns off the closing
                // animation, as onStart does for the opening one.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    private fun isServiceUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val expectedAuthority = Service.App.authority(configuration.linkEnvironment)
        return "https".equals(uri.scheme, ignoreCase = true) &&
            expectedAuthority.equals(uri.authority, ignoreCase = true)
    }

    companion object {
        private const val IT_APP_COMMAND_GO_TO_URL = "go-to-url"
        private const val IT_APP_ACTION_OPEN_VAULT = "open_vault"
        private const val IT_APP_ACTION_CLOSE = "close"
        private const val IT_QUERY_PARAMETER_NO_EXPRESS = "noexpress"
    }
}
