package com.gallerio.internal

import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeAuthOptions
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.auth.OAuthResponseType
import com.gallerio.listener.Authorization
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread

class MoneytreeLinkMobileClient(private val configuration: MoneytreeLinkConfiguration) {

    /**
     * Starts a PKCE login: saves a new code verifier and state in [preferences], keeps the
     * handlers for the redirect, and opens the authorize page through [router].
     */
    fun startPKCEFlow(
        router: OAuthFlowRouter,
        preferences: SharedPreferences,
        authCodeHandler: Authorization.OnCompletionListener,
        moneytreeAuthOptions: MoneytreeAuthOptions
    ) {
        val codeVerifier = randomUrlSafeString(32)
        val state = randomUrlSafeString(16)
        preferences.edit()
            .putString(KEY_CODE_VERIFIER, codeVerifier)
            .putString(KEY_STATE, state)
            .apply()

        val flow = PendingFlow(configuration, preferences, authCodeHandler, moneytreeAuthOptions)
        pendingFlow = flow

        val uri = myAccountUri(configuration.linkEnvironment, "oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("response_type", OAuthResponseType.Code.value)
            .appendQueryParameter("scope", configuration.scope)
            .appendQueryParameter("redirect_uri", flow.redirectUri)
            .appendQueryParameter("code_challenge", base64Url(sha256(codeVerifier)))
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .build()
        router.openWebView(uri)
    }

    private class PendingFlow(
        val configuration: MoneytreeLinkConfiguration,
        val preferences: SharedPreferences,
        val authCodeHandler: Authorization.OnCompletionListener,
        val options: MoneytreeAuthOptions
    ) {
        val redirectUri = configuration.customSchemeUriPrefix + "core/oauth"

        fun succeed(accessToken: String) {
            authCodeHandler.onSuccess(accessToken)
            options.authorizationHandler?.onSuccess(accessToken)
        }

        fun fail() {
            val exception = MoneytreeLinkException(MoneytreeLinkException.Error.UNAUTHORIZED)
            authCodeHandler.onError(exception)
            options.authorizationHandler?.onError(exception)
        }
    }

    companion object {
        /**
         * A JVM system property that replaces the MyAccount base URL, such as
         * http://127.0.0.1:8080 for a stand-in account server.
         */
        const val MYACCOUNT_URL_PROPERTY = "gallerio.myaccount.url"

        private const val KEY_CODE_VERIFIER = "pkce_code_verifier"
        private const val KEY_STATE = "pkce_state"

        @Volatile
        private var pendingFlow: PendingFlow? = null

        /**
         * Ends the pending login with the redirect [uri]. Returns false, doing nothing, when no
         * login is pending or [uri] is not its redirect.
         */
        fun handleRedirect(uri: Uri): Boolean {
            val flow = pendingFlow ?: return false
            if (uri.toString().substringBefore('?') != flow.redirectUri) {
                return false
            }
            pendingFlow = null

            val code = uri.getQueryParameter("code")
            val state = flow.preferences.getString(KEY_STATE, null)
            val codeVerifier = flow.preferences.getString(KEY_CODE_VERIFIER, null)
            if (uri.getQueryParameter("error") != null || code == null || state == null ||
                codeVerifier == null || uri.getQueryParameter("state") != state) {
                flow.fail()
                return true
            }

            val mainHandler = Handler(Looper.getMainLooper())
            thread(name = "PKCE token exchange") {
                val token = runCatching { exchangeCode(flow, code, codeVerifier) }.getOrNull()
                mainHandler.post {
                    if (token == null) {
                        flow.fail()
                    } else {
                        TokenStorage.shared.moneytreeToken = token
                        flow.succeed(token.getAccessToken()!!)
                    }
                }
            }
            return true
        }

        private fun exchangeCode(flow: PendingFlow, code: String, codeVerifier: String): MoneytreeToken {
            val body = Uri.Builder()
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("code", code)
                .appendQueryParameter("redirect_uri", flow.redirectUri)
                .appendQueryParameter("client_id", flow.configuration.clientId)
                .appendQueryParameter("code_verifier", codeVerifier)
                .build()
                .encodedQuery!!
            val tokenUri = myAccountUri(flow.configuration.linkEnvironment, "oauth/token")
            val connection = URL(tokenUri.toString()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Token exchange refused: HTTP ${connection.responseCode}")
                }
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val expiresAtMillis = System.currentTimeMillis() + json.getLong("expires_in") * 1000
                return MoneytreeToken(json.getString("access_token"), expiresAtMillis)
            } finally {
                connection.disconnect()
            }
        }

        private fun myAccountUri(environment: LinkEnvironment, path: String): Uri {
            val base = System.getProperty(MYACCOUNT_URL_PROPERTY)
                ?: "https://" + Service.MyAccount.authority(environment)
            return Uri.parse(base).buildUpon().appendEncodedPath(path).build()
        }

        private fun randomUrlSafeString(byteCount: Int): String {
            val bytes = ByteArray(byteCount)
            SecureRandom().nextBytes(bytes)
            return base64Url(bytes)
        }

        private fun sha256(text: String): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.US_ASCII))

        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
