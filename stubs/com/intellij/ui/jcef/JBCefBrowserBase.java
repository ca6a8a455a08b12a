// Stand-in for the IntelliJ Platform's JBCefBrowserBase: a browser that does not render; it has a client, a CEF browser that records JavaScript, a Swing component and its JS queries.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import org.cef.browser.CefBrowser;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class JBCefBrowserBase implements Disposable {
    private final CefBrowser cefBrowser = new CefBrowser();
    private final JBCefClient client = new JBCefClient();
    private final JComponent component = new JPanel();
    final List<JBCefJSQuery> queries = new CopyOnWriteArrayList<>();

    protected JBCefBrowserBase() {
        // Lets the start find the browser behind a tool window's content component.
        component.putClientProperty(JBCefBrowserBase.class, this);
    }

    public JBCefClient getJBCefClient() {
        return client;
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    public JComponent getComponent() {
        return component;
    }

    public void loadURL(String url) {
        cefBrowser.loadURL(url);
    }

    @Override
    public void dispose() {
    }

    /** Stand-in: the page posts a message; every JBCefJSQuery handler gets it. Returns the last non-null response. */
    public String deliverPageMessage(String message) {
        String answer = null;
        for (JBCefJSQuery query : queries)
            for (var handler : query.handlers) {
                JBCefJSQuery.Response response = handler.apply(message);
                if (response != null) answer = response.getResponse();
            }
        return answer;
    }
}
