/*
 * Runs an OAuth authorization-code login with PKCE. startPKCEFlow makes a verifier and a state and
 * saves both in SharedPreferences. It then registers itself as the one pending flow and opens the
 * authorize page through an OAuthFlowRouter. The web view hands the redirect to handleRedirect,
 * which clears the pending flow and calls finishFlow. finishFlow checks state and code, POSTs the
 * code to oauth/token on a worker thread, and back on the main thread stores the token and tells
 * both listeners or reports UNAUTHORIZED. finishFlow reads the lateinit fields, so startPKCEFlow
 * must run first.
 */
package com.gallerio.internal

import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.gallerio.MoneytreeAuthOptions
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.auth.OAuthResponseType
import com.gallerio.listener.Authorization
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread

class MoneytreeLinkMobileClient(private val configuration: MoneytreeLinkConfiguration) {
    private val redirectUri = configuration.customSchemeUriPrefix + "core/oauth"
    private lateinit var preferences: SharedPreferences
    private lateinit var authCodeHandler: Authorization.OnCompletionListener
    private lateinit var options: MoneytreeAuthOptions

    /**
     * Starts a PKCE login, which the redirect to [handleRedirect] ends.
     */
    fun startPKCEFlow(
        router: OAuthFlowRouter,
        preferences: SharedPreferences,
        authCodeHandler: Authorization.OnCompletionListener,
        moneytreeAuthOptions: MoneytreeAuthOptions
    ) {
        // 32 random bytes give a 43-character unpadded base64url verifier, the PKCE minimum
        // length; 16 bytes give a 22-character state.
        val codeVerifier = randomString(32)
        val state = randomString(16)
        // apply writes to disk later but updates the in-memory preferences at once, so finishFlow
        // can read the values right after the redirect.
        preferences.edit().putString(KEY_VERIFIER, codeVerifier).putString(KEY_STATE, state).apply()
        this.preferences = preferences
        this.authCodeHandler = authCodeHandler
        this.options = moneytreeAuthOptions
        // A later start replaces the pending client, so only the newest client handles a redirect.
        pendingFlow = this

        // The challenge is the SHA-256 of the verifier text, base64url-encoded without padding, as
        // code_challenge_method S256 requires.
        val challenge = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray())
        router.openWebView(myAccountUri("oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("response_type", OAuthResponseType.Code.value)
            .appendQueryParameter("scope", configuration.scope)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("code_challenge", base64Url(challenge))
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .build())
    }

    private fun finishFlow(uri: Uri) {
        val code = uri.getQueryParameter("code")
        val codeVerifier = preferences.getString(KEY_VERIFIER, null)
        val state = preferences.getString(KEY_STATE, null)
        // An error parameter, a missing code, lost stored values, or a state that differs from the
        // saved one each end the flow as UNAUTHORIZED without contacting the server.
        if (uri.getQueryParameter("error") != null || code == null || codeVerifier == null ||
            state == null || uri.getQueryParameter("state") != state) {
            fail()
            return
        }
        // Bound to the main looper so the result and the listeners run on the main thread, not on
        // the worker.
        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            // runCatching turns any network, HTTP or JSON failure into null, which is then
            // reported as UNAUTHORIZED.
            val token = runCatching { exchangeCode(code, codeVerifier) }.getOrNull()
            mainHandler.post {
                val accessToken = token?.getAccessToken()
                if (accessToken == null) {
                    fail()
                } else {
                    // Stored before the listeners run, so TokenStorage already holds the token
                    // when they are told.
                    TokenStorage.shared.moneytreeToken = token
                    authCodeHandler.onSuccess(accessToken)
                    options.authorizationHandler?.onSuccess(accessToken)
                }
            }
        }
    }

    /**
     * Builds one UNAUTHORIZED exception and gives it to the flow's handler, then to the options'
     * handler if one is set.
     */
    private fun fail() {
        val exception = MoneytreeLinkException(MoneytreeLinkException.Error.UNAUTHORIZED)
        authCodeHandler.onError(exception)
        options.authorizationHandler?.onError(exception)
    }

    /**
     * Trades the code for a token; getInputStream throws when the server refuses.
     */
    private fun exchangeCode(code: String, codeVerifier: String): MoneytreeToken {
        // Gives a form body such as grant_type=authorization_code&code=…&code_verifier=…;
        // redirect_uri must equal the value sent to authorize.
        val body = Uri.Builder()
            .appendQueryParameter("grant_type", "authorization_code")
            .appendQueryParameter("code", code)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("code_verifier", codeVerifier)
            .build().encodedQuery!!
        val connection = URL(myAccountUri("oauth/token").toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // A body that lacks access_token or expires_in makes JSONObject throw, and finishFlow
            // treats that as failure too.
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // expires_in is in seconds; 3600 sets the expiry one hour after the local clock
            // reading.
            val expiresAtMillis = System.currentTimeMillis() + json.getLong("expires_in") * 1000
            return MoneytreeToken(json.getString("access_token"), expiresAtMillis)
        } finally {
            connection.disconnect()
        }
    }

    private fun myAccountUri(path: String): Uri {
        val base = System.getProperty(MYACCOUNT_URL_PROPERTY)
            ?: "https://" + Service.MyAccount.authority(configuration.linkEnvironment)
        // appendEncodedPath adds the separating slash, so "oauth/token" yields <base>/oauth/token.
        return Uri.parse(base).buildUpon().appendEncodedPath(path).build()
    }

    companion object {
        /**
         * A system property that replaces the MyAccount base URL, such as http://127.0.0.1:8080.
         */
        const val MYACCOUNT_URL_PROPERTY = "gallerio.myaccount.url"

        private const val KEY_VERIFIER = "pkce_code_verifier"
        private const val KEY_STATE = "pkce_state"

        /**
         * Volatile so a client set by startPKCEFlow is seen by handleRedirect on another thread.
         */
        @Volatile
        private var pendingFlow: MoneytreeLinkMobileClient? = null

        /**
         * Ends the pending login with its redirect: the token is exchanged off the main thread,
         * then stored and both handlers told on it. False when [uri] is no such redirect.
         */
        fun handleRedirect(uri: Uri): Boolean {
            val client = pendingFlow
            if (client == null || uri.toString().substringBefore('?') != client.redirectUri) {
                return false
            }
            // Cleared first, so a repeated redirect returns false and each code is exchanged at
            // most once.
            pendingFlow = null
            client.finishFlow(uri)
            return true
        }

        private fun randomString(byteCount: Int): String =
            base64Url(ByteArray(byteCount).also { SecureRandom().nextBytes(it) })

        /**
         * URL_SAFE uses - and _ in place of + and /, NO_PADDING drops '=', and NO_WRAP drops line
         * breaks.
         */
        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
