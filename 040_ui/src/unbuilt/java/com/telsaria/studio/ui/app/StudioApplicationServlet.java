/*
 * Vaadin servlet that installs StudioServletService as its service and turns off Vaadin's
 * session-expired notification. It also times every request and logs UIDL requests that take
 * longer than the threshold. The service must exist before servletInitialized can set the messages
 * provider on it.
 */
package com.telsaria.studio.ui.app;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioApplicationServlet extends VaadinServlet {
    private final Logger log = LoggerFactory.getLogger(StudioApplicationServlet.class);

    /**
     * Threshold of 5 × 1000 = 5000 ms.
     */
    private static final int SLOW_REQUEST_MILLIS = 5 * 1000;

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        // The servlet passes itself for both servlet arguments. init runs here so the returned
        // service is ready to use.
        StudioServletService service = new StudioServletService(this, this, deploymentConfiguration);
        service.init();
        return service;

    }

    @Override
    protected void servletInitialized() {
        VaadinServletService service = getService();
        if (service == null) {
            return;
        }

        service.setSystemMessagesProvider((SystemMessagesProvider & Serializable) systemMessagesInfo -> {
            CustomizedSystemMessages customizedSystemMessages = new CustomizedSystemMessages();
            // With this disabled, an expired session doesn't show Vaadin's session-expired notice.
            customizedSystemMessages.setSessionExpiredNotificationEnabled(false);
            return customizedSystemMessages;
        });
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The timing covers the whole of super.service. If that call throws, nothing is logged.
        long start = System.currentTimeMillis();
        super.service(req, resp);

        // Only UIDL traffic is checked, that is, path info starting with /UIDL/.
        if (isUidlRequest(req, "UIDL/")) {
            long time = System.currentTimeMillis() - start;
            // The comparison is strict: 5000 ms is not logged, 5001 ms is.
            if (time > SLOW_REQUEST_MILLIS) {
                log.debug("[perf] Too long request processing [{} ms]: url={}", time, req.getRequestURI());
            }
        }
    }

    private boolean isUidlRequest(HttpServletRequest request, String uidlRequestPath) {
        String path = request.getPathInfo();
        // A request without path info can't be a UIDL request.
        if (path == null) {
            return false;
        }

        // Adds the leading slash to the prefix, so "UIDL/" becomes "/UIDL/" and matches path info
        // such as "/UIDL/".
        if (!uidlRequestPath.startsWith("/")) {
            uidlRequestPath = '/' + uidlRequestPath;
        }

        return path.startsWith(uidlRequestPath);
    }
}
