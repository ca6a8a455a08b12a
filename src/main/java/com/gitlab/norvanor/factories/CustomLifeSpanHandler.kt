/*
 * Decides where popups requested by the embedded browser open. Targets with the allowed prefix
 * open inside it. Any other non-null target goes to the system browser and the popup is cancelled.
 */
package com.gitlab.norvanor.factories

import java.awt.Desktop
import java.net.URI
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLifeSpanHandlerAdapter

class CustomLifeSpanHandler : CefLifeSpanHandlerAdapter() {

    // 拦截新窗口的打开
    override fun onBeforePopup(
        browser: CefBrowser?,
        frame: CefFrame?,
        targetUrl: String?,
        targetFrameName: String?
    ): Boolean {
        // A null target is cancelled without opening anything.
        if (targetUrl != null) {
            // Returning false lets the embedded browser create the popup itself.
            if (targetUrl.startsWith("http://coderider")) {
                return false
            }
        }

        // 其他链接交给系统浏览器打开
        if (targetUrl != null) {
            openUrlInSystemBrowser(targetUrl)
        }
        return true  // 阻止链接在 JCEF 中打开
    }

    // 使用系统浏览器打开 URL
    private fun openUrlInSystemBrowser(url: String) {
        if (Desktop.isDesktopSupported()) {
            try {
                val desktop = Desktop.getDesktop()
                desktop.browse(URI(url))  // 使用系统浏览器打开链接
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
