/*
 * Vaadin servlet service that keeps the default request handlers and appends one
 * OldBrowserRequestHandler bound to the Studio servlet. StudioApplicationServlet builds it in
 * createServletService and calls init on it.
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

    /**
     * StudioApplicationServlet passes itself as both the servlet and the vaadinServlet argument.
     */
    public StudioServletService(StudioApplicationServlet servlet, VaadinServlet vaadinServlet, DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        super(vaadinServlet, deploymentConfiguration);
        this.servlet = servlet;
    }

    @Override
    protected List<RequestHandler> createRequestHandlers() throws ServiceException {
        List<RequestHandler> requestHandlers = super.createRequestHandlers();
        // The handler is appended after the handlers that super builds.
        requestHandlers.add(new OldBrowserRequestHandler(servlet));
        return requestHandlers;
    }
}
