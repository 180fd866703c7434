package com.gallerio.internal

class TokenStorage private constructor() {
    /**
     * The token of the logged-in user, held in memory only; null when nobody is logged in.
     */
    @Volatile
    var moneytreeToken: MoneytreeToken? = null

    companion object {
        @JvmField
        val shared = TokenStorage()
    }
}
