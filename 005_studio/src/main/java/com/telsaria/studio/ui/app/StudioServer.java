package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.pico.ServerBeans;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.communication.JSR356WebsocketInitializer;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Starts the web studio: Jetty on localhost, StudioApplicationServlet with StudioUIProvider, the
 * server beans in the servlet context, SessionManager as session listener, and the help popup
 * (popup/help) served by StaticUI. Usage: StudioServer [port]
 */
public class StudioServer {

    public static final int DEFAULT_PORT = 8111;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Server server = start(port);
        System.out.println("Studio is running at http://localhost:" + port + "/");
        server.join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServerBeans serverBeans = new ServerBeans();
        serverBeans.setJettyServer(server);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setAttribute("ServerBeans", serverBeans);
        context.getSessionHandler().addEventListener(serverBeans.getBean(SessionManager.class));

        StudioApplicationServlet servlet = new StudioApplicationServlet() {
            @Override
            protected void servletInitialized() throws ServletException {
                super.servletInitialized();
                getService().addSessionInitListener((SessionInitListener & Serializable) event ->
                        event.getSession().addUIProvider(new HelpPopupUIProvider()));
            }
        };
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitParameter("UI", App.class.getName());
        holder.setInitParameter("UIProvider", StudioUIProvider.class.getName());
        // the studio's own widgetset (the default one and the designer canvas's client side), compiled by the build
        holder.setInitParameter("widgetset", "com.telsaria.studio.ui.StudioApplicationWidgetset");
        holder.setAsyncSupported(true);
        holder.setInitOrder(0);
        context.addServlet(holder, "/*");

        WebSocketServerContainerInitializer.configureContext(context);
        context.addEventListener(new JSR356WebsocketInitializer());

        server.setHandler(context);
        // the server beans (the projects' HSQL servers among them) stop with Jetty
        server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                serverBeans.dispose();
            }
        });
        server.start();
        return server;
    }

    /**
     * Picks StaticUI for the popup/help path that HelpContentScrollable opens; other paths are left
     * to StudioUIProvider.
     */
    private static class HelpPopupUIProvider extends UIProvider {
        @Override
        public Class<? extends UI> getUIClass(UIClassSelectionEvent event) {
            String location = event.getRequest().getParameter("v-loc");
            String path = StringUtils.substringBefore(location != null ? location : event.getRequest().getPathInfo(), "#");
            return StringUtils.endsWith(path, "popup/help") ? StaticUI.class : null;
        }
    }
}
