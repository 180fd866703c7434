package com.gallerio.internal

/**
 * An access token and the time it expires at, in milliseconds since the epoch.
 */
class MoneytreeToken(
    private val accessToken: String,
    private val expiresAtMillis: Long
) {
    fun getAccessToken(): String? = accessToken

    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAtMillis

    /**
     * True from a short margin before the expiry on, so that a login can start before the token
     * stops working.
     */
    fun isAlmostExpired(): Boolean =
        System.currentTimeMillis() >= expiresAtMillis - ALMOST_EXPIRED_MARGIN_MILLIS

    companion object {
        private const val ALMOST_EXPIRED_MARGIN_MILLIS = 60_000L
    }
}
