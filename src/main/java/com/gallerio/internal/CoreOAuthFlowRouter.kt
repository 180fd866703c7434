/*
 * Opens the authorize page by starting LinkWebViewActivity for a result, with the URI as the
 * Intent data.
 */
package com.gallerio.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri

class CoreOAuthFlowRouter(
    private val activity: Activity,
    private val requestCode: Int = 1
) : OAuthFlowRouter {

    override fun openWebView(uri: Uri) {
        val intent = Intent(activity, LinkWebViewActivity::class.java)
        intent.data = uri
        // The result returns to the given activity under requestCode, which is 1 unless the caller
        // passes another.
        activity.startActivityForResult(intent, requestCode)
    }
}
