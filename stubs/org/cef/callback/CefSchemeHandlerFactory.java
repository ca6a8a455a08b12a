// Stand-in for JCEF's CefSchemeHandlerFactory: makes the resource handler for a request of its scheme and domain.
package org.cef.callback;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefResourceHandler;
import org.cef.network.CefRequest;

public interface CefSchemeHandlerFactory {
    CefResourceHandler create(CefBrowser browser, CefFrame frame, String schemeName, CefRequest request);
}
