// Stand-in for JCEF's CefBrowser: renders nothing; records the JavaScript it is given and, on loadURL, calls its request and load handlers on the Swing event thread.
package org.cef.browser;

import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;

import javax.swing.SwingUtilities;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CefBrowser {
    public final List<CefLoadHandler> loadHandlers = new CopyOnWriteArrayList<>();
    public final List<CefRequestHandlerAdapter> requestHandlers = new CopyOnWriteArrayList<>();
    private final List<String> executedJavaScript = new CopyOnWriteArrayList<>();
    private final CefFrame frame = new CefFrame();
    private volatile String url;

    public String getURL() {
        return url;
    }

    public void executeJavaScript(String code, String url, int line) {
        executedJavaScript.add(code);
    }

    /** Stand-in: every script given to executeJavaScript, in order; the start prints and clears it. */
    public List<String> getExecutedJavaScript() {
        return executedJavaScript;
    }

    public void loadURL(String url) {
        SwingUtilities.invokeLater(() -> {
            for (CefRequestHandlerAdapter h : requestHandlers)
                if (h.onBeforeBrowse(this, frame, new CefRequest(url), false, false)) return;
            this.url = url;
            for (CefLoadHandler h : loadHandlers) h.onLoadingStateChange(this, true, false, false);
            for (CefLoadHandler h : loadHandlers) h.onLoadStart(this, frame, CefRequest.TransitionType.TT_EXPLICIT);
            for (CefLoadHandler h : loadHandlers) h.onLoadEnd(this, frame, 200);
            for (CefLoadHandler h : loadHandlers) h.onLoadingStateChange(this, false, false, false);
        });
    }
}
