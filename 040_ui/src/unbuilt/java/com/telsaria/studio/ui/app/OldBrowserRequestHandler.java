/*
 * Answers a request from an unsupported browser with Vaadin's too-old-browser page. It lets the
 * request through when the browser can use Chrome Frame or a vaadinforceload=1 cookie is present.
 * Returning true ends handling of the request; returning false passes it on to later handlers.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

import java.io.IOException;

class OldBrowserRequestHandler extends UnsupportedBrowserHandler {

    final StudioApplicationServlet servlet;

    OldBrowserRequestHandler(StudioApplicationServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public boolean synchronizedHandleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)
            throws IOException {
        WebBrowser browser = session.getBrowser();

        if (isUnsupported(browser) && !browser.isChromeFrameCapable()) {
            String cookieHeader = request.getHeader("Cookie");
            // A plain substring test on the raw Cookie header, so the pair is found anywhere in
            // it.
            if (cookieHeader == null || !cookieHeader.contains("vaadinforceload=1")) {
                writeBrowserTooOldPage(request, response);
                return true;
            }
        }

        return false;
    }

    private boolean isUnsupported(WebBrowser browser) {
        // For example, IE 9 and Firefox 17 are unsupported, while IE 10 and Firefox 18 pass unless
        // Vaadin itself reports the browser as too old.
        return browser.isTooOldToFunctionProperly() || (browser.isIE() && browser.getBrowserMajorVersion() < 10)
                || (browser.isFirefox() && browser.getBrowserMajorVersion() < 18);
    }
}
