// Stand-in for JCEF's CefRequestHandlerAdapter: asked before each navigation; true cancels it.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public abstract class CefRequestHandlerAdapter {
    public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect) {
        return false;
    }
}
