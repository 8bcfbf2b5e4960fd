/*
 * Vaadin request handler that answers requests from browsers judged too old with the inherited
 * too-old page instead of the application. The session's browser is tested first, and browsers
 * able to use Chrome Frame pass. Requests whose Cookie header contains vaadinforceload=1 also
 * pass.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

import java.io.IOException;

class BrowserTooOldHandler extends UnsupportedBrowserHandler {
    final StudioApplicationServlet studioApp;

    BrowserTooOldHandler(StudioApplicationServlet servlet) {
        this.studioApp = servlet;
    }

    @Override
    public boolean synchronizedHandleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)
            throws IOException {
        WebBrowser browser = session.getBrowser();
        if (isBrowserTooOld(browser) && !browser.isChromeFrameCapable()) {
            // the vaadinforceload cookie skips the browser check
            String cookie = request.getHeader("Cookie");
            if (cookie == null || !cookie.contains("vaadinforceload=1")) {
                writeBrowserTooOldPage(request, response);
                // Returning true tells Vaadin this request is answered; false passes it on to the
                // next handler.
                return true;
            }
        }
        return false;
    }

    private boolean isBrowserTooOld(WebBrowser browser) {
        // Example: Firefox 17 fails (17 < 18), IE 10 passes the IE test, and any browser Vaadin
        // itself flags as too old fails.
        return browser.isTooOldToFunctionProperly() || (browser.isIE() && browser.getBrowserMajorVersion() < 10) ||
                (browser.isFirefox() && browser.getBrowserMajorVersion() < 18);
    }

}
