/*
 * Vaadin servlet service that adds BrowserCheckRequestHandler to the default request handlers,
 * giving it the studio servlet it was built with.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;

import java.util.List;

class StudioServletService extends VaadinServletService {

    final StudioApplicationServlet servlet;

    public StudioServletService(StudioApplicationServlet servlet, VaadinServlet vaadinServlet,
                                DeploymentConfiguration deploymentConfiguration) throws ServiceException {
        super(vaadinServlet, deploymentConfiguration);
        this.servlet = servlet;
    }

    @Override
    protected List<RequestHandler> createRequestHandlers() throws ServiceException {
        List<RequestHandler> requestHandlers = super.createRequestHandlers();
        // The browser check is added to the list the superclass built, so all the default handlers
        // stay in place alongside it.
        requestHandlers.add(new BrowserCheckRequestHandler(servlet));
        return requestHandlers;
    }
}
