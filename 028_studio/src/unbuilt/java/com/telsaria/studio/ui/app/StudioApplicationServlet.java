/*
 * Runs the Studio Vaadin application with three changes to the default servlet. It uses a service
 * that adds a stricter outdated-browser check, turns off the session-expired notification in the
 * system messages, and logs UIDL requests that take longer than a threshold. createServletService
 * builds the StudioServletService, whose request handler list gains
 * StudioUnsupportedBrowserHandle. servletInitialized then installs the messages provider on that
 * service once it exists.
 */
package com.telsaria.studio.ui.app;

import com.intellij.openapi.diagnostic.Logger;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SystemMessagesProvider;
import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StudioApplicationServlet extends VaadinServlet {
    private final Logger log = Logger.getInstance(StudioApplicationServlet.class);

    /**
     * The threshold is in milliseconds and the comparison is strict: a UIDL request taking 5001 ms
     * is logged, one taking exactly 5000 ms is not.
     */
    private static final int LOG_LONG_REQUESTS_THRESHOLD = 5000;

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        StudioServletService service = new StudioServletService(this, deploymentConfiguration);
        // init() must run before the service is returned, because it is what builds the request
        // handlers through createRequestHandlers.
        service.init();

        return service;
    }

    @Override
    protected void servletInitialized() {
        VaadinServletService service = getService();

        if (service == null) {
            return;
        }

        // The intersection cast makes the lambda Serializable as well as a SystemMessagesProvider,
        // so it can be stored in the Serializable service.
        service.setSystemMessagesProvider((SystemMessagesProvider & Serializable) systemMessagesInfo -> {
            CustomizedSystemMessages customizedSystemMessages = new CustomizedSystemMessages();
            customizedSystemMessages.setSessionExpiredNotificationEnabled(false);
            return customizedSystemMessages;
        });
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The measured time covers the whole of super.service, but only requests whose path info
        // starts with /UIDL/ are checked. For example, a UIDL request taking 6200 ms is logged
        // with 6200 and its URI.
        long t = System.currentTimeMillis();
        super.service(req, resp);
        if (hasPathPrefix(req, "UIDL/")) {
            t = System.currentTimeMillis() - t;
            if (t > LOG_LONG_REQUESTS_THRESHOLD) {
                log.debug("[perf] Too long request processing [{} ms]: url={}", t, req.getRequestURI());
            }
        }
    }

    private boolean hasPathPrefix(HttpServletRequest request, String path) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            return false;
        else {
            // Adds a leading slash so callers can pass "UIDL/" while getPathInfo returns paths
            // such as "/UIDL/...".
            if (!path.startsWith("/"))
                path = "/" + path;

            return pathInfo.startsWith(path);
        }
    }

    class StudioServletService extends VaadinServletService {

        StudioServletService(VaadinServlet servlet, DeploymentConfiguration deploymentConfiguration)
                throws ServiceException {
            super(servlet, deploymentConfiguration);
        }

        @Override
        protected List<RequestHandler> createRequestHandlers() throws ServiceException {
            List<RequestHandler> requestHandlers = super.createRequestHandlers();

            // The custom handler is appended after the handlers the base service creates.
            requestHandlers.add(new StudioUnsupportedBrowserHandle());

            return requestHandlers;
        }
    }

    class StudioUnsupportedBrowserHandle extends UnsupportedBrowserHandler {

        @Override
        public boolean synchronizedHandleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)
                throws IOException {
            // Returning true means the outdated-browser page was written and the request is
            // finished; false leaves the request to the remaining handlers.
            WebBrowser browser = session.getBrowser();
            if (isTooOldToFunctionProperly(browser)
                    && !browser.isChromeFrameCapable()) {
                // the "vaadinforceload" cookie lets the user load the application anyway
                String cookieHeader = request.getHeader("Cookie");
                // This is a plain substring test on the whole Cookie header: any header containing
                // vaadinforceload=1 lets the request through.
                boolean doNotForceLoad = cookieHeader == null || !cookieHeader.contains("vaadinforceload=1");
                if (doNotForceLoad) {
                    writeBrowserTooOldPage(request, response);
                    return true;
                }
            }
            return false;
        }

        private boolean isTooOldToFunctionProperly(WebBrowser browser) {
            // Extends Vaadin's own check: IE below 10 and Firefox below 18 also count as too old.
            // For example, IE 9 gives 9 < 10 and is refused unless the browser is forced through
            // or is Chrome Frame capable.
            return browser.isTooOldToFunctionProperly()
                    || (browser.isIE() && browser.getBrowserMajorVersion() < 10)
                    || (browser.isFirefox() && browser.getBrowserMajorVersion() < 18);
        }
    }
}
