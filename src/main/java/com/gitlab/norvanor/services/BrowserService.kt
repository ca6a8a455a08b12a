/*
 * Defines three globals in a loaded JCEF page: a postIntellijMessage bridge through the JS query,
 * a getLanguage locale getter, and initialData holding an assets URL and the stored user name.
 * Each script runs against the browser's current URL.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.getLocaleStr
import com.gitlab.norvanor.config.CockpitConfiguration
import com.google.gson.Gson
import com.intellij.ui.jcef.JBCefJSQuery
import org.cef.browser.CefBrowser

fun executeInitJavaScript(browser: CefBrowser?, jsQuery: JBCefJSQuery) {
    val script = """window.postIntellijMessage = function(msg) {
                ${jsQuery.inject("msg")}
            }""".trimIndent()

    browser?.executeJavaScript(script, browser.url, 0)
    val languageHtmlScript = """window.getLanguage = function() {
                return '${getLocaleStr()}'
            }""".trimIndent()
    browser?.executeJavaScript(languageHtmlScript, browser.url, 0)

    val webviewsAssetsUri = browser?.url!!.substringBeforeLast("/") + "/assets"
    val loggedInUser = CockpitConfiguration.getInstance().state.userName
    val data = WebviewData(webviewsAssetsUri, loggedInUser)
    val gson = Gson()
    val webviewData = gson.toJson(data)
    val configValue = """
            window.initialData = $webviewData;
        """.trimIndent()

    browser.executeJavaScript(configValue, browser.url, 0)
}
