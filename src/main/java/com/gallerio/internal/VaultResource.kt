package com.gallerio.internal

import android.content.SharedPreferences
import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration

class VaultResource(
    private val preferences: SharedPreferences,
    private val configuration: MoneytreeLinkConfiguration
) {
    /**
     * An https URL on the Vault service authority that opens the vault for the token's user.
     */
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
