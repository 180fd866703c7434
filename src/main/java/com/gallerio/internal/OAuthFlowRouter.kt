package com.gallerio.internal

import android.net.Uri

interface OAuthFlowRouter {
    /**
     * Opens the URI in the SDK's own web view.
     */
    fun openWebView(uri: Uri)
}
