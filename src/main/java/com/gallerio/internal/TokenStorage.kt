package com.gallerio.internal

class TokenStorage private constructor() {
    /**
     * Held in memory only; null when nobody is logged in.
     */
    @Volatile
    var moneytreeToken: MoneytreeToken? = null

    companion object {
        @JvmField
        val shared = TokenStorage()
    }
}
