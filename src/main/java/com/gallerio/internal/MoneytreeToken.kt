package com.gallerio.internal

class MoneytreeToken(private val accessToken: String, private val expiresAtMillis: Long) {
    fun getAccessToken(): String? = accessToken

    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAtMillis

    /**
     * True from a minute before the expiry on, so a login can start while the token still works.
     */
    fun isAlmostExpired(): Boolean = System.currentTimeMillis() >= expiresAtMillis - 60_000
}
