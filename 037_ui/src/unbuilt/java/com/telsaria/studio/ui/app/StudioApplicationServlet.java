/*
 * Vaadin servlet that installs StudioServletService, which adds the browser check handler. It
 * switches off the session-expired notification and times every request, logging UIDL requests
 * slower than the threshold at debug level.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SystemMessagesInfo;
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

    private final Logger logger = LoggerFactory.getLogger(StudioApplicationServlet.class);

    private static final int SLOW_REQUEST_THRESHOLD_MS = 5_000;

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        // The servlet is passed twice, as the studio servlet the service hands to its browser
        // check handler and as the VaadinServlet base; init runs before the service is returned.
        VaadinServletService servletService = new StudioServletService(this, this, deploymentConfiguration);
        servletService.init();
        return servletService;
    }

    @Override
    protected void servletInitialized() {
        VaadinServletService vaadinService = getService();
        if (vaadinService == null) {
            return;
        }

        vaadinService.setSystemMessagesProvider((SystemMessagesProvider & Serializable) (SystemMessagesInfo systemMessagesInfo) -> {
            // Customize messages
            CustomizedSystemMessages in = new CustomizedSystemMessages();
            in.setSessionExpiredNotificationEnabled(false);
            return in;
        });
    }


    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        long start = System.currentTimeMillis();
        super.service(req, res);

        // Only requests where super.service returned normally are timed, since an exception skips
        // this code. With the 5,000 ms threshold, a UIDL request taking 5,001 ms is logged and one
        // taking exactly 5,000 ms is not.
        if (SLOW_REQUEST_THRESHOLD_MS > 0 && hasPathPrefix(req, "UIDL/")) {
            long finish = System.currentTimeMillis();
            long time = finish - start;
            if (time > SLOW_REQUEST_THRESHOLD_MS) {
                logger.debug("[perf] Too long request processing [{} ms]: url={}",
                        time, req.getRequestURI());
            }
        }
    }

    private boolean hasPathPrefix(HttpServletRequest request, String path) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            return false;

        // A leading slash is added so that "UIDL/" matches a path info such as "/UIDL/..."; a
        // request with no path info never matches.
        if (!path.startsWith("/"))
            path = "/" + path;

        return pathInfo.startsWith(path);
    }
}
