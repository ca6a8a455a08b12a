// Stand-in for JCEF's CefRequest: a request for a URL.
package org.cef.network;

public class CefRequest {
    private final String url;

    public CefRequest(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public enum TransitionType { TT_EXPLICIT }
}
