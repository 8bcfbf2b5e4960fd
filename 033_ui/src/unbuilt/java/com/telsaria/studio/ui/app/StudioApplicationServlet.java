/*
 * Vaadin servlet that plugs in a StudioServletService, turns off the session-expired notification
 * and logs slow UIDL requests. Vaadin calls createServletService to build the service, and
 * servletInitialized then changes its system messages. Every request goes through service, which
 * times the whole call but reports only client-server UIDL traffic slower than
 * SLOW_REQUEST_MILLIS.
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

    private final Logger logger = LoggerFactory.getLogger(StudioApplicationServlet.class);

    private static final int SLOW_REQUEST_MILLIS = 5000;

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        StudioServletService servletService = new StudioServletService(this, this, deploymentConfiguration);
        // The service is initialized before it is returned, so it is ready when Vaadin starts
        // using it.
        servletService.init();
        return servletService;
    }


    @Override
    protected void servletInitialized() {
        VaadinServletService service = getService();
        if (service == null)
            return;
        // The intersection cast makes the provider lambda Serializable so it can be serialized
        // along with Vaadin state.
        service.setSystemMessagesProvider((SystemMessagesProvider & Serializable) systemMessagesInfo -> {
            CustomizedSystemMessages systemMessages = new CustomizedSystemMessages();
            systemMessages.setSessionExpiredNotificationEnabled(false);
            return systemMessages;
        });
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        long t = System.currentTimeMillis();
        super.service(request, response);
        // Timing is taken after super.service returns, so a request that throws is never logged.
        if (hasPathPrefix(request, "UIDL/")) {
            long millis = System.currentTimeMillis() - t;
            if (millis > SLOW_REQUEST_MILLIS)
                logger.debug("[perf] Too long request processing [{} ms]: url={}",
                        millis,
                        request.getRequestURI());
        }
    }

    private boolean hasPathPrefix(HttpServletRequest request, String pathPrefix) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return false;
        } else {
            // Lets callers omit the slash: "UIDL/" becomes "/UIDL/", which matches path info
            // "/UIDL/" but not "/VAADIN/".
            if (!pathPrefix.startsWith("/")) {
                pathPrefix = '/' + pathPrefix;
            }

            return pathInfo.startsWith(pathPrefix);
        }
    }
}
