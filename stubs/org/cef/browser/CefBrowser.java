// Stand-in for JCEF's CefBrowser: renders nothing; records the JavaScript it is given and, on loadURL, calls its request
// handlers, reads the page from the scheme handler factory registered for the URL and calls its load handlers with the
// page's status, on the Swing event thread.
package org.cef.browser;

import org.cef.CefApp;
import org.cef.callback.CefCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

import javax.swing.SwingUtilities;
import java.net.URI;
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
            int status = load(url);
            for (CefLoadHandler h : loadHandlers) h.onLoadEnd(this, frame, status);
            for (CefLoadHandler h : loadHandlers) h.onLoadingStateChange(this, false, false, false);
        });
    }

    /** Reads the page through the scheme handler factory registered for the URL's scheme and domain (none: 404), prints it and returns its status. */
    private int load(String url) {
        URI uri = URI.create(url);
        CefSchemeHandlerFactory factory = CefApp.getInstance().schemeHandlerFactories.get(uri.getScheme() + "://" + uri.getHost());
        CefRequest request = new CefRequest(url);
        CefResourceHandler handler = factory == null ? null : factory.create(this, frame, uri.getScheme(), request);
        CefCallback callback = new CefCallback() {
            public void Continue() {
            }

            public void cancel() {
            }
        };
        int status = 404, bytes = 0;
        if (handler != null && handler.processRequest(request, callback)) {
            CefResponse response = new CefResponse();
            handler.getResponseHeaders(response, new IntRef(), new StringRef());
            status = response.getStatus();
            byte[] buffer = new byte[8192];
            IntRef read = new IntRef();
            while (handler.readResponse(buffer, buffer.length, read, callback)) bytes += read.get();
        }
        start.Host.INSTANCE.report("browser: load " + url + " " + status + " " + bytes);
        return status;
    }
}
