// Stand-in for JCEF's org.cef.browser.CefBrowser (the Chromium embedding IntelliJ bundles; not served): the
// browser's zoom level and reload, as a JBCefBrowser hands it out.
package org.cef.browser;

public interface CefBrowser {
    double getZoomLevel();

    void setZoomLevel(double zoomLevel);

    void reload();
}
