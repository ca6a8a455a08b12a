package com.gitlab.norvanor.editor

import com.gitlab.norvanor.services.executeInitJavaScript
import com.intellij.ui.jcef.JBCefJSQuery
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

/**
 * Gives the page its bridge to the plugin (window.postIntellijMessage over query) each time it has loaded.
 */
class LoadHandler(private val query: JBCefJSQuery) : CefLoadHandlerAdapter() {
    override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
        executeInitJavaScript(browser, query)
    }
}
