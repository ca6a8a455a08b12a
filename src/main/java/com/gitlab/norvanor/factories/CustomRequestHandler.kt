/*
 * Keeps navigation in the embedded browser only for URLs with one of three allowed prefixes. Any
 * other URL is opened with the IDE's external browser, and the in-page navigation is cancelled, as
 * is a request with no URL.
 */
package com.gitlab.norvanor.factories

import com.intellij.ide.BrowserUtil
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

class CustomRequestHandler : CefRequestHandlerAdapter() {
    // 拦截请求
    override fun onBeforeBrowse(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        userGesture: Boolean,
        isRedirect: Boolean
    ): Boolean {
        val url = request?.url
        if (url != null) {
            if (url.startsWith("http://coderider") || url.startsWith("http://localhost:5173") || url.startsWith("http://localhost:8080")) {
                return false
            }
        }

        // 其他链接交给系统浏览器打开
        if (url != null) {
            BrowserUtil.open(url)
        }
        return true  // 阻止链接在 JCEF 中打开
    }
}
