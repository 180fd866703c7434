/*
 * Builds the HTTPS URL for the balances page of the hosted service, or null when there is no
 * access token.
 */
package com.gallerio.it.internal

import android.content.SharedPreferences
import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.auth.OAuthResponseType
import com.gallerio.internal.Service
import com.gallerio.internal.appendConfigs

class IsshoTsuchoServiceResource(
    private val preferences: SharedPreferences,
    private val configuration: MoneytreeLinkConfiguration
) {
    fun serviceUrl(accessToken: String?): Uri? {
        // The builder runs only for a non-null token, and its result is returned from inside let,
        // so the null return below is reached only for a null token.
        accessToken?.let {
            return Uri.Builder().authority(Service.App.authority(configuration.linkEnvironment))
                .scheme("https")
                .appendEncodedPath("link/pfm/#/app/pfm/balances")
                .appendQueryParameter("scope", configuration.scope)
                .appendQueryParameter("client_id", configuration.clientId)
                .appendQueryParameter("api_version", configuration.apiVersion)
                .appendQueryParameter("redirect_uri", configuration.customSchemeUriPrefix + "core/oauth")
                .appendQueryParameter("response_type", OAuthResponseType.Code.value)
                .appendQueryParameter("access_token", accessToken)
                .appendConfigs(preferences, configuration)
                .build()
        }

        // The activity reports a null result as UNAUTHORIZED and then closes.
        return null
    }
}
