package com.gallerio.it.internal

import android.util.Log
import com.gallerio.MoneytreeLinkException
import com.gallerio.it.IsshoTsucho
import com.gallerio.listener.Authorization

class PFMAuthHandler : Authorization.OnCompletionListener {
    /**
     * Starts Issho Tsucho with the pending completion handler once authorization succeeds.
     *
     * @param accessToken access token
     */
    override fun onSuccess(accessToken: String) {
        // The stored handler may be null here and is passed as it is.
        IsshoTsucho.client().startIsshoTsucho(IsshoTsuchoCompletionHandler.handler)
    }

    override fun onError(exception: MoneytreeLinkException) {
        Log.w("PFMAuthHandler", "Failed to authorize for IT", exception)
        IsshoTsuchoCompletionHandler.handler?.onFailedToLaunch(exception)
        // Cleared after notifying, so a later authorization reads null instead of this failed
        // launch's handler.
        IsshoTsuchoCompletionHandler.handler = null
    }
}
