/*
 * Decides, for each request on a Vaadin session, whether the browser may load the application at
 * all. Browsers judged too old that cannot use Chrome Frame get the unsupported-browser page
 * instead, unless the request's Cookie header contains "vaadinforceload=1". Returning true ends
 * handling of the request; returning false passes it on to the other request handlers.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

import java.io.IOException;

class BrowserCheckRequestHandler extends UnsupportedBrowserHandler {

    final StudioApplicationServlet servlet;

    BrowserCheckRequestHandler(StudioApplicationServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public boolean synchronizedHandleRequest(VaadinSession session,
                                             VaadinRequest request,
                                             VaadinResponse response)
            throws IOException {
        WebBrowser browser = session.getBrowser();
        if (isBrowserTooOld(browser) && !browser.isChromeFrameCapable()) {
            String forceLoadCookie = request.getHeader("Cookie");
            if (forceLoadCookie == null
                        || !forceLoadCookie.contains("vaadinforceload=1")) {
                writeBrowserTooOldPage(request, response);
                return true;
            }
        }
        return false;
    }

    /**
     * A browser counts as too old when Vaadin's own check says so, when it is Internet Explorer
     * below major version 10, or when it is Firefox below 18; for example, Firefox 17 is rejected
     * and Firefox 18 passes.
     */
    private boolean isBrowserTooOld(WebBrowser browser) {
        return browser.isTooOldToFunctionProperly()
                || (browser.isIE() && browser.getBrowserMajorVersion() < 10)
                || (browser.isFirefox() && browser.getBrowserMajorVersion() < 18);
    }

}
