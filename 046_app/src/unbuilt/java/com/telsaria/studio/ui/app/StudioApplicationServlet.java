/*
 * Installs a custom Vaadin servlet service, turns off the session-expired notice, times slow UIDL
 * requests and swallows a few known push and session-lock failures. Vaadin builds the service
 * through createServletService, then servletInitialized sets its system messages; each request
 * passes through service, which delegates to the parent and uses hasPathPrefix to decide whether
 * to check its duration.
 */
package com.telsaria.studio.ui.app;

import com.intellij.openapi.diagnostic.Logger;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SystemMessagesProvider;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.cpr.DefaultBroadcasterFactory;

public class StudioApplicationServlet extends VaadinServlet {
    private final Logger log = Logger.getInstance(StudioApplicationServlet.class);
    /**
     * In milliseconds; a UIDL request taking 5001 ms is logged, one taking exactly 5000 ms is not.
     */
    private static final int LOG_LONG_REQUESTS_THRESHOLD = 5000;

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        StudioServletService service = new StudioServletService(this, this, deploymentConfiguration);
        service.init();

        return service;
    }

    protected void servletInitialized() {
        VaadinServletService service = getService();

        if (service == null) {
            return;
        }

        // The intersection cast makes the lambda serializable, which Vaadin expects of objects
        // held by the service; a fresh message set is built on every call.
        service.setSystemMessagesProvider((SystemMessagesProvider & Serializable) systemMessagesInfo -> {
            CustomizedSystemMessages customizedSystemMessages = new CustomizedSystemMessages();

            customizedSystemMessages.setSessionExpiredNotificationEnabled(false);

            return customizedSystemMessages;
        });
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            long startTime = System.currentTimeMillis();

            // Timing happens only after this returns normally, so a request that throws is never
            // measured.
            super.service(req, resp);

            // monitor total request processing time
            if (hasPathPrefix(req, "UIDL/")) {
                long duration = System.currentTimeMillis() - startTime;
                if (duration > LOG_LONG_REQUESTS_THRESHOLD) {
                    log.debug("[perf] Too long request processing [", duration, " ms]: url=", req.getRequestURI());
                }
            }
        } catch (RuntimeException e) {
            // Only push failures, matched by exact message or by a broadcaster-creation cause, are
            // swallowed; any other runtime exception propagates.
            if (!"Push failed".equals(e.getMessage())
                    && !(e.getCause() instanceof DefaultBroadcasterFactory.BroadcasterCreationException)) {
                throw e;
            }
        } catch (AssertionError e) {
            // This single assertion, matched by exact text, becomes a warning instead of failing
            // the request; every other AssertionError is rethrown.
            if ("Session must be locked when getState() is called".equals(e.getMessage())) {
                log.warn(e);
            } else {
                throw e;
            }
        }
    }

    private boolean hasPathPrefix(HttpServletRequest req, String prefix) {
        String pathInfo = req.getPathInfo();
        if (pathInfo == null)
            return false;

        if (!prefix.startsWith("/")) {
            // For example "UIDL/" becomes "/UIDL/", which matches path info "/UIDL/" or anything
            // longer that starts with it; a request without path info never matches.
            prefix = '/' + prefix;
        }

        return pathInfo.startsWith(prefix);
    }
}
