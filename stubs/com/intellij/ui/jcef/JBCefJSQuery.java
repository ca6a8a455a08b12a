// Stand-in for the IntelliJ Platform's JBCefJSQuery: a page-to-IDE channel of a browser; its handlers get the page's messages.
package com.intellij.ui.jcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class JBCefJSQuery {
    private static final AtomicInteger count = new AtomicInteger();
    private final int id = count.incrementAndGet();
    final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();

    public static JBCefJSQuery create(JBCefBrowserBase browser) {
        JBCefJSQuery query = new JBCefJSQuery();
        browser.queries.add(query);
        return query;
    }

    public void addHandler(Function<? super String, ? extends Response> handler) {
        handlers.add(handler);
    }

    /** The page-side call that sends the value of the JavaScript expression to the handlers. */
    public String inject(String queryResult) {
        return "window.jbCefQuery" + id + "(String(" + queryResult + "));";
    }

    public static class Response {
        private final String response;

        public Response(String response) {
            this.response = response;
        }

        public String getResponse() {
            return response;
        }
    }
}
