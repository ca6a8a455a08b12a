// Stand-in for JCEF's CefLifeSpanHandlerAdapter: asked before the page opens a popup window.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public abstract class CefLifeSpanHandlerAdapter {
    public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName) {
        return false;
    }
}
