/*
 * Servlet context listener that, once the web app context starts, stores the owning IDE project
 * under ServerManager.PROJECT_BEAN_ATTR so servlet code can read it; destruction is only logged.
 */
package com.telsaria.studio.ui.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

class ProjectBeanContextListener implements ServletContextListener {
    final ServerManager manager;

    ProjectBeanContextListener(ServerManager manager) {
        this.manager = manager;
    }

    @Override
    public void contextInitialized(ServletContextEvent e) {
        ServerManager.log.debug("ServletContext initialized: " + e.getServletContext());
        e.getServletContext().setAttribute(ServerManager.PROJECT_BEAN_ATTR, manager.project);
    }

    @Override
    public void contextDestroyed(ServletContextEvent e) {
        ServerManager.log.debug("ServletContext destroyed: " + e.getServletContext());
    }
}
