// Stand-in for JCEF's CefLoadHandler: told when a page starts and ends loading.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public interface CefLoadHandler {
    void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward);

    void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType);

    void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode);
}
