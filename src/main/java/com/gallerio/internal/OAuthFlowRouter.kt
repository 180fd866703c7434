/*
 * Hides how the authorize page is shown; CoreOAuthFlowRouter implements it.
 */
package com.gallerio.internal

import android.net.Uri

interface OAuthFlowRouter {
    fun openWebView(uri: Uri)
}
