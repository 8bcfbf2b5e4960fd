/*
 * Runs an embedded Jetty server for a project, bound to loopback, that serves a Vaadin application
 * under /studio. The first project-import event schedules one start on the UI thread inside a
 * modal, non-cancellable progress. The startScheduled flag blocks duplicate scheduling and is
 * reset if the start fails, so a later import retries. startServer assembles the web context,
 * servlets and websocket hooks, starts Jetty under a JettyClassLoader, and records the bound port
 * in project user data. projectClosed stops the server.
 */
package com.telsaria.studio.ui.server;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.util.lang.UrlClassLoader;
import com.vaadin.server.communication.JSR356WebsocketInitializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.SessionCookieConfig;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ShutdownHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class ServerManager implements ProjectDataImportedListener, ProjectComponent {

    /**
     * Attribute name handed to SynchronizationUtil when the websocket container is set up.
     */
    public static final String PROJECT_BEAN_ATTR = "ProjectBean";
    /**
     * Set only after server.start() succeeds, holding the bound port.
     */
    public static final Key<Integer> JETTY_PORT_STARTED_KEY = Key.create("telsaria.cuba.jetty.portStarted");
    public static final int BASE_PORT = 30200;
    /**
     * Candidate ports run from 30200 to 30299; the error message prints 30300 as the exclusive
     * upper bound.
     */
    public static final int SEARCH_PORT_RANGE = 100;

    static Logger log = Logger.getInstance(ServerManager.class);
    @Nullable
    private Server server;
    private final AtomicBoolean startScheduled = new AtomicBoolean();
    final Project project;

    /**
     * 3,600,000 ms, passed to Atmosphere as the websocket idle limit.
     */
    public static int MAX_IDLE_TIME_MS = 60000 * 60; // 1 hour

    private ProgressManager progressManager = ProgressManager.getInstance();


    /**
     * Subscribing here means every import event from construction on reaches projectImported.
     */
    public ServerManager(Project project) {
        this.project = project;
        ProjectDataImportedListener.subscribe(project, this);
    }

    public void startServer(Integer port) {
        // Loopback binding keeps the server unreachable from other hosts.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath("/studio");
        ctx.setInitParameter("productionMode", "true");
        ctx.setClassLoader(getClass().getClassLoader());
        ServletContext handlerContext = ctx.getServletContext();
        SessionCookieConfig sessionCookieConfig = handlerContext.getSessionCookieConfig();
        // Cookies are not separated by port, so naming the cookie after the port, for example
        // studio_30200, keeps servers on different ports from overwriting each other's session
        // cookie.
        sessionCookieConfig.setName("studio_" + port);

        Path resourceBase = Paths.get(PathManager.getSystemPath());
        if (Files.exists(resourceBase)) {
            ctx.setResourceBase(resourceBase.toString());
        } else {
            throw new IllegalStateException("Invalid web resources path: " + resourceBase);
        }

        ServletHolder servlet = new ServletHolder();
        servlet.setClassName("com.telsaria.studio.ui.app.StudioApplicationServlet");
        servlet.setAsyncSupported(true);
        servlet.setInitParameter("UI", "com.telsaria.studio.ui.app.MainUi");
        servlet.setInitParameter("widgetset", "com.telsaria.studio.ui.StudioApplicationWidgetset");
        servlet.setInitParameter("org.atmosphere.websocket.maxIdleTime",
                String.valueOf(MAX_IDLE_TIME_MS));
        servlet.setInitOrder(0);
        ctx.addServlet(servlet, "/*");
        ctx.addServlet(servlet, "/VAADIN/*");

        ctx.addEventListener(new JSR356WebsocketInitializer());

        ctx.addEventListener(new WebsocketContextListener() {
            @Override
            protected void configureWebSocketContainer(ServerContainer container) {
                SynchronizationUtil.setupContext(container, PROJECT_BEAN_ATTR,
                        servletRequest -> {
                            Thread thread = Thread.currentThread();
                            ClassLoader activeContextClassLoader = thread.getContextClassLoader();
                            // Preprocessing runs with the listener class's own loader as the
                            // context loader, and the thread's previous loader is restored
                            // afterwards.
                            thread.setContextClassLoader(getClass().getClassLoader());
                            RequestContextListener.preprocess((HttpServletRequest) servletRequest);
                            thread.setContextClassLoader(activeContextClassLoader);
                        },
                        servletRequest -> RequestContextListener.postprocess(),
                        context -> {
                        });
            }
        });

        ctx.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent sce) {

            }

            @Override
            public void contextDestroyed(ServletContextEvent sce) {

            }
        });

        ShutdownHandler shutdownHandler = new ShutdownHandler("studio");
        HandlerList handlers = new HandlerList();

        // HandlerList offers each request to ctx first and passes it to the shutdown handler only
        // if ctx leaves it unhandled.
        handlers.setHandlers(new Handler[]{ctx, shutdownHandler});
        server.setHandler(handlers);

        // The finally block restores the thread's loader even when start fails, so the custom
        // loader does not leak into the caller's thread.
        ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            setContextClassLoader();
            server.start();
            project.putUserData(JETTY_PORT_STARTED_KEY, port);
        } catch (Exception e) {
            // A partially started server is stopped and the field cleared, so projectImported can
            // schedule another attempt.
            stopServer();
            server = null;
            throw new RuntimeException("Unable to start server", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previousContextClassLoader);
        }
        // 60 * 60 * 24 = 86,400 seconds, a 24-hour session timeout applied after start.
        ctx.getSessionHandler().setMaxInactiveInterval(60 * 60 * 24);
    }

    /**
     * Stop failures are logged rather than thrown; the server field stays set after stopping.
     */
    public void stopServer() {
        if (server == null) {
            return;
        }
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("Error stopping the server", e);
        }
    }

    private void setContextClassLoader() {
        // Throws ClassCastException unless this class was loaded by the IDE's plugin class loader.
        PluginClassLoader pluginClassLoader = (PluginClassLoader) ServerManager.class.getClassLoader();
        UrlClassLoader.Builder builder = UrlClassLoader.build()
                .parent(pluginClassLoader)
                .urls(pluginClassLoader.getUrls());

        Thread.currentThread().setContextClassLoader(new JettyClassLoader(builder));
    }

    @Override
    public void projectImported() {
        // compareAndSet lets only the first caller through; concurrent or repeated imports return
        // here.
        if (server != null || !startScheduled.compareAndSet(false, true)) {
            return;
        }
        // Passing project.getDisposed() drops the queued start if the project is disposed first.
        ApplicationManager.getApplication().invokeLater(() ->
                        progressManager.runProcessWithProgressSynchronously(
                                () -> {
                                    try {
                                        startServer(findFreePort());
                                    } catch (Exception e) {
                                        // Clearing the flag lets the next import event try again.
                                        startScheduled.set(false);
                                        CubaNotificationsManager.errorReport("Exception during Jetty Server start", e, project);
                                    }
                                },
                                "Starting Jetty Server", false, project),
                project.getDisposed());
    }

    @Override
    public void projectClosed() {
        stopServer();
    }

    private int findFreePort() throws IOException {
        int i = 0;
        while (i < SEARCH_PORT_RANGE) {
            try {
                int port = BASE_PORT + i;
                // Probes by binding and closing; for example, if 30200 is busy the bind throws and
                // 30201 is tried next.
                ServerSocket ss = new ServerSocket(port);
                ss.close();
                return port;
            } catch (IOException e) {
                // try next port
                i++;
            }
        }
        throw new IOException("No free port found for range: " + BASE_PORT + " - " + (BASE_PORT + SEARCH_PORT_RANGE));
    }
}
