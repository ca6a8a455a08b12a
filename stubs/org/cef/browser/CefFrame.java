// Stand-in for JCEF's CefFrame: the page's frame, handed to the handlers.
package org.cef.browser;

public class CefFrame {
}
