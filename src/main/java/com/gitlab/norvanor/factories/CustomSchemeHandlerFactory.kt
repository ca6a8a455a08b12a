/*
 * Serves responses for the embedded browser from the classpath. create returns a new
 * ResourceHandler for each request, so data, mimeType and offset belong to that one request. CEF
 * calls processRequest first, then getResponseHeaders, then readResponse repeatedly until it
 * returns false.
 */
package com.gitlab.norvanor.factories

import java.net.URI
import java.net.URLConnection
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefSchemeHandlerFactory
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Serves http://coderider/<path> from the plugin's resources at /webview/<path>; a path with no
 * resource is answered with 404.
 */
class CustomSchemeHandlerFactory : CefSchemeHandlerFactory {
    override fun create(browser: CefBrowser?, frame: CefFrame?, schemeName: String?, request: CefRequest?): CefResourceHandler =
        ResourceHandler()
}

private class ResourceHandler : CefResourceHandler {
    private var data: ByteArray? = null
    private var mimeType = "text/html"
    private var offset = 0

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        val path = URI(request.url).path
        data = javaClass.getResourceAsStream("/webview$path")?.use { it.readBytes() }
        // The type is guessed from the path even when no resource was found.
        mimeType = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        callback.Continue()
        return true
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        response.status = if (data != null) 200 else 404
        response.mimeType = mimeType
        responseLength.set(data?.size ?: 0)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val bytes = data ?: return false
        // Takes the remaining bytes, capped at bytesToRead. For example, with 10 bytes, offset 8
        // and bytesToRead 4, count is 2. The next call gets 0 and returns false, which ends the
        // response.
        val count = minOf(bytesToRead, bytes.size - offset)
        bytesRead.set(maxOf(count, 0))
        if (count <= 0) return false
        System.arraycopy(bytes, offset, dataOut, 0, count)
        offset += count
        return true
    }

    override fun cancel() {
        data = null
    }
}
