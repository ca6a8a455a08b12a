// Stand-in for JCEF's CefApp: keeps the scheme handler factories registered per scheme and domain.
package org.cef;

import org.cef.callback.CefSchemeHandlerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CefApp {
    private static final CefApp instance = new CefApp();

    /** Registered factories, by "scheme://domain". */
    public final Map<String, CefSchemeHandlerFactory> schemeHandlerFactories = new ConcurrentHashMap<>();

    public static CefApp getInstance() {
        return instance;
    }

    public boolean registerSchemeHandlerFactory(String schemeName, String domainName, CefSchemeHandlerFactory factory) {
        schemeHandlerFactories.put(schemeName + "://" + domainName, factory);
        return true;
    }
}
