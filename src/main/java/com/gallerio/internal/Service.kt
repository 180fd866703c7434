/*
 * Maps each service and environment to a host, e.g. MyAccount in Staging gives
 * myaccount-staging.gallerio.com.
 */
package com.gallerio.internal

import com.gallerio.LinkEnvironment

enum class Service(private val host: String) {
    App("app"),
    Vault("vault"),
    MyAccount("myaccount");

    fun authority(environment: LinkEnvironment): String {
        return when (environment) {
            LinkEnvironment.Staging -> "$host-staging.gallerio.com"
            LinkEnvironment.Production -> "$host.gallerio.com"
        }
    }
}
