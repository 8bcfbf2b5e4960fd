/*
 * Extends the Vaadin servlet service so that every request can also pass through a handler that
 * turns away outdated browsers. The servlet passed to the constructor is kept only so it can be
 * handed to that handler.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;

import java.util.List;

class AppServletService extends VaadinServletService {

    final StudioApplicationServlet app;

    public AppServletService(StudioApplicationServlet app, VaadinServlet servlet, DeploymentConfiguration deploymentConfiguration) throws ServiceException {
        super(servlet, deploymentConfiguration);
        this.app = app;
    }

    @Override
    protected List<RequestHandler> createRequestHandlers() throws ServiceException {
        List<RequestHandler> handlers = super.createRequestHandlers();
        // The list from the superclass is extended rather than replaced, so all default Vaadin
        // handlers remain registered.
        handlers.add(new OldBrowserRequestHandler(app));
        return handlers;
    }
}
