/*
 * Picks the client ID string that matches the configuration's link environment: one fixed value
 * for Staging and one for Production.
 */
package com.gallerio.it.internal

import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeLinkConfiguration

object Constants {
    fun getITClientID(configuration: MoneytreeLinkConfiguration): String {
        return when (configuration.linkEnvironment) {
            LinkEnvironment.Staging -> "STAGING_CLIENT_ID_PLACEHOLDER"
            LinkEnvironment.Production -> "PRODUCTION_CLIENT_ID_PLACEHOLDER"
        }
    }
}
