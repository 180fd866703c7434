/*
 * Catches page navigations to URLs that begin with "mtlink", turns their parameters into a map and
 * passes it to IsshoTsuchoUrlHandler. The WebView then does not load those URLs. All other URLs
 * load normally. The handler's router is created with the activity's REQ_CODE, so child web views
 * report back to IsshoTsuchoActivity.onActivityResult.
 */
package com.gallerio.it.internal

import android.net.UrlQuerySanitizer
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.internal.CoreOAuthFlowRouter
import java.util.HashMap
import java.util.regex.Pattern

class IsshoTsuchoWebViewClient(
    private val activity: IsshoTsuchoActivity,
    configuration: MoneytreeLinkConfiguration
) : WebViewClient() {

    /**
     * The client is built once in the activity's onCreate, so one handler and router serve the
     * whole session.
     */
    private val urlHandler: IsshoTsuchoUrlHandler = IsshoTsuchoUrlHandler(
        activity,
        configuration,
        CoreOAuthFlowRouter(activity, IsshoTsuchoActivity.REQ_CODE)
    )
    /**
     * The pattern is anchored at the start, so only URLs beginning with mtlink are caught;
     * "mtlink" in the middle of a URL does not count.
     */
    private val schemePattern: Pattern = Pattern.compile("^mtlink")

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let {
            if (schemePattern.matcher(url).find()) {
                val sanitizer = UrlQuerySanitizer()
                sanitizer.allowUnregisteredParamaters = true
                sanitizer.unregisteredParameterValueSanitizer = UrlQuerySanitizer.getUrlLegal()
                sanitizer.parseUrl(url.replace("#", "?").replace("/?/", "/#/"))
                val params = HashMap<String, String>()
                for (parameterValuePair in sanitizer.parameterList) {
                    // When a name repeats, the later pair overwrites the earlier one in the map.
                    params[parameterValuePair.mParameter] = parameterValuePair.mValue
                }

                urlHandler.handleRequest(params)
                // Returning true stops the WebView from trying to load the mtlink URL itself.
                return true
            }
        }

        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // A false isForMainFrame means a subresource failed, so the screen stays open. A null
        // request is treated as a main-frame error.
        if (request?.isForMainFrame == false) return
        // Tell the handler that an error has occurred so that the host app can respond in the appropriate manner.
        IsshoTsuchoCompletionHandler.handler?.onFailedToLaunch(MoneytreeLinkException(MoneytreeLinkException.Error.ON_WEBVIEW))
        // A main-frame error reports ON_WEBVIEW and closes the screen; a subresource error does not.
        activity.finish()
    }
}
