/*
 * Holds one shared, nullable listener; callers notify it with safe calls, so nothing fires while
 * it is unset.
 */
package com.gallerio.it.internal

import com.gallerio.it.IsshoTsucho

object IsshoTsuchoCompletionHandler {
    @JvmField var handler: IsshoTsucho.OnCompletionListener? = null
}
