package com.gallerio.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri

class CoreOAuthFlowRouter(
    private val activity: Activity,
    private val requestCode: Int = DEFAULT_REQUEST_CODE
) : OAuthFlowRouter {

    /**
     * Starts LinkWebViewActivity for a result with the URI as the Intent's data.
     */
    override fun openWebView(uri: Uri) {
        val intent = Intent(activity, LinkWebViewActivity::class.java)
        intent.data = uri
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val DEFAULT_REQUEST_CODE = 1
    }
}
