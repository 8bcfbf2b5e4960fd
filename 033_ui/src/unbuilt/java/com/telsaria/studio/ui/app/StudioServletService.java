/*
 * Extends the Vaadin servlet service only by widening its request handler list. The
 * StudioApplicationServlet kept at construction is handed to the BrowserTooOldHandler that this
 * service adds.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;

import java.util.List;

/**
 * Servlet service that adds the unsupported browser check to the request handlers
 */
class StudioServletService extends VaadinServletService {
    final StudioApplicationServlet studioApp;

    public StudioServletService(StudioApplicationServlet servlet, VaadinServlet vaadinServlet,
                                DeploymentConfiguration deploymentConfiguration) {
        super(vaadinServlet, deploymentConfiguration);
        studioApp = servlet;
    }

    @Override
    protected List<RequestHandler> createRequestHandlers() {
        // The default handlers from super are kept as returned, and the browser check is appended
        // to the end of that same list.
        List<RequestHandler> handlers = super.createRequestHandlers();
        handlers.add(new BrowserTooOldHandler(studioApp));
        return handlers;
    }
}
