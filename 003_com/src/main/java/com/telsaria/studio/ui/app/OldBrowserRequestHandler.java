/*
 * Stops Vaadin requests from browsers judged too old and answers them with the framework's
 * browser-too-old page. Chrome Frame capable browsers are let through, and so are requests
 * carrying the force-load cookie. Returning true ends handling of the request, while false lets
 * the remaining handlers run.
 */
package com.telsaria.studio.ui.app;

import java.io.IOException;

import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

class OldBrowserRequestHandler extends UnsupportedBrowserHandler {

    final StudioApplicationServlet app;

    OldBrowserRequestHandler(StudioApplicationServlet app) {
        this.app = app;
    }

    @Override
    public boolean synchronizedHandleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response) throws IOException {
        WebBrowser browser = session.getBrowser();

        if (isUnsupportedBrowser(browser) && !browser.isChromeFrameCapable()) {
            // The user may force the load to continue with the vaadinforceload cookie
            String noChromeFrameHeader = request.getHeader("Cookie");
            // This is a plain substring test on the whole Cookie header, and a missing header
            // counts as no override.
            if (noChromeFrameHeader == null || !noChromeFrameHeader.contains("vaadinforceload=1")) {
                writeBrowserTooOldPage(request, response);
                return true;
            }
        }

        return false;
    }

    private boolean isUnsupportedBrowser(WebBrowser browser) {
        // && binds tighter than ||, so IE 9 and Firefox 17 count as unsupported, while IE 10 and
        // Firefox 18 pass unless Vaadin already flags them as too old.
        return browser.isTooOldToFunctionProperly()
                || browser.isIE() && browser.getBrowserMajorVersion() < 10
                || browser.isFirefox() && browser.getBrowserMajorVersion() < 18;
    }
}
