/*
 * Builds the https URL of the vault page for an access token.
 */
package com.gallerio.internal

import android.content.SharedPreferences
import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration

class VaultResource(
    private val preferences: SharedPreferences,
    private val configuration: MoneytreeLinkConfiguration
) {
    fun serviceUrl(accessToken: String): Uri {
        return Uri.Builder()
            .scheme("https")
            .authority(Service.Vault.authority(configuration.linkEnvironment))
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("access_token", accessToken)
            .appendConfigs(preferences, configuration)
            .build()
    }
}
