// Stand-in for the IntelliJ Platform's JBCefClient: attaches load and request handlers to a browser (no popups open, so life span handlers are not called).
package com.intellij.ui.jcef;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandlerAdapter;

public class JBCefClient {
    public JBCefClient addLoadHandler(CefLoadHandler handler, CefBrowser browser) {
        browser.loadHandlers.add(handler);
        return this;
    }

    public JBCefClient addRequestHandler(CefRequestHandlerAdapter handler, CefBrowser browser) {
        browser.requestHandlers.add(handler);
        return this;
    }

    public JBCefClient addLifeSpanHandler(CefLifeSpanHandlerAdapter handler, CefBrowser browser) {
        return this;
    }
}
