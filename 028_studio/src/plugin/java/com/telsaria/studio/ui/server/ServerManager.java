/*
 * Runs an embedded Jetty server on the loopback address that serves the Vaadin studio UI for one
 * IDE project. When a project data import is reported, projectImported schedules one start on the
 * UI thread, which picks the first free port from 30200 to 30299 under a progress dialog and calls
 * startServer. startServer builds a chain of index wait, web app and shutdown handler, then
 * records the port on the project. Closing the project stops the server. The server field and the
 * startScheduled flag together stop repeated imports from starting a second server.
 */
package com.telsaria.studio.ui.server;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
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

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ShutdownHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class ServerManager implements ProjectDataImportedListener, ProjectComponent {

    public static final String PROJECT_BEAN_ATTR = "ProjectBean";
    /**
     * Project user-data key holding the port once server.start succeeds; it stays unset when the
     * start fails.
     */
    public static final Key<Integer> JETTY_PORT_STARTED_KEY = Key.create("telsaria.cuba.jetty.portStarted");

    static Logger log = Logger.getInstance(ServerManager.class);
    /**
     * Ports are probed from BASE_PORT over SEARCH_PORT_RANGE values, so 30200 through 30299.
     */
    public static final int BASE_PORT = 30200;
    public static final int SEARCH_PORT_RANGE = 100;

    @Nullable
    private Server server;
    /**
     * Set by the first projectImported call that wins compareAndSet and reset only when the start
     * attempt throws, which lets a later import retry.
     */
    private final AtomicBoolean startScheduled = new AtomicBoolean();

    final Project project;

    /**
     * Idle timeout passed to the websocket layer; 3600000 ms is one hour.
     */
    public static int MAX_IDLE_TIME_MS = 3600000;

    private ProgressManager progressManager = ProgressManager.getInstance();

    public ServerManager(Project project) {
        this.project = project;
        // Registers for import notifications, and projectImported is where the server start
        // begins.
        ProjectDataImportedListener.subscribe(project, this);

    }

    /**
     * Replaces the server field without stopping any server it already held; projectImported is
     * the guarded caller.
     */
    public void startServer(Integer port) {

        // Binding to the loopback address accepts connections only from the local machine.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

        WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath("/studio");
        webAppContext.setInitParameter("productionMode", "true");
        webAppContext.setClassLoader(getClass().getClassLoader());
        // The cookie name includes the port, for example studio_30200, so servers for different
        // projects on different ports keep separate session cookies.
        webAppContext.getServletContext().getSessionCookieConfig().setName("studio_" + port);

        // Static resources are served from the IDE system directory, and the method fails before
        // Jetty starts if that directory is missing.
        Path webAppsDir = Paths.get(PathManager.getSystemPath());
        if (!Files.exists(webAppsDir))
            throw new IllegalStateException("Invalid web resources path: " + webAppsDir);


        webAppContext.setResourceBase(webAppsDir.toString());

        ServletHolder servletHolder = new ServletHolder();
        servletHolder.setClassName("com.telsaria.studio.ui.app.StudioApplicationServlet");
        servletHolder.setAsyncSupported(true);
        servletHolder.setInitParameter("UI", "com.telsaria.studio.ui.app.MainUi");
        servletHolder.setInitParameter("widgetset", "com.telsaria.studio.ui.StudioApplicationWidgetset");
        servletHolder.setInitParameter("org.atmosphere.websocket.maxIdleTime", String.valueOf(MAX_IDLE_TIME_MS));
        // Init order 0 loads the servlet when the context starts instead of on the first request.
        servletHolder.setInitOrder(0);

        // The same holder is mapped to both patterns, so VAADIN resource requests also reach this
        // servlet.
        webAppContext.addServlet(servletHolder, "/*");
        webAppContext.addServlet(servletHolder, "/VAADIN/*");


        // The listeners set up websockets, publish the project attribute on context start, and
        // commit editors when a session is destroyed.
        webAppContext.addEventListener(new JSR356WebsocketInitializer());
        webAppContext.addEventListener(new ProjectBeanContextListener(this));
        webAppContext.addEventListener(new SessionCommitListener(this));

        // Jetty's ShutdownHandler accepts a shutdown request that carries this token.
        ShutdownHandler shutdownHandler = new ShutdownHandler("studio");

        HandlerList handlerList = new HandlerList();
        // Order matters: DumbModelHandler only waits and passes the request on, so every request
        // reaches the web app only after indexing ends.
        handlerList.setHandlers(new Handler[]{new DumbModelHandler(this), webAppContext, shutdownHandler});
        server.setHandler(handlerList);
        try {
            server.start();

            // The port is recorded only after a successful start.
            project.putUserData(JETTY_PORT_STARTED_KEY, port);
        } catch (Exception e) {
            // stopServer cleans up a partly started server before the field is cleared and the
            // failure is rethrown to the catch in projectImported.
            stopServer();
            server = null;
            throw new RuntimeException("Unable to start server", e);
        }

        // Applied after the start: sessions expire after 86400 seconds, which is one day without
        // activity.
        webAppContext.getSessionHandler().setMaxInactiveInterval(86400);
    }

    /**
     * Does nothing when no server exists, and it logs stop failures instead of throwing them. The
     * field still points at the stopped server afterwards.
     */
    public void stopServer() {
        if (server == null)
            return;
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("Error stopping the server", e);
        }
    }

    @Override
    public void projectImported() {
        // Skips the start once a server has been created or its start is scheduled.
        if (server != null || !startScheduled.compareAndSet(false, true))
            return;

        // The start runs later on the UI thread and is dropped if the project is disposed first.
        // The work itself runs as a modal progress task that cannot be cancelled.
        ApplicationManager.getApplication().invokeLater(() -> {
            progressManager.runProcessWithProgressSynchronously(() -> {
                try {
                    int freePort = findFreePort();
                    startServer(freePort);
                } catch (Exception e) {
                    // Clearing the flag lets the next import notification try again; the error is
                    // shown to the user instead of being thrown.
                    startScheduled.set(false);
                    CubaNotificationsManager.error("Exception during Jetty Server start", e, project);
                }
            }, "Starting Jetty Server", false, project);
        }, project.getDisposed());


    }

    @Override
    public void projectClosed() {
        stopServer();
    }

    /**
     * Probes each port by opening and closing a ServerSocket. For example, if 30200 is taken and
     * 30201 is free, it returns 30201.
     */
    private int findFreePort() throws IOException {
        for (int i = 0; i < SEARCH_PORT_RANGE; i++) {
            int port = BASE_PORT + i;
            try {
                new ServerSocket(port).close();
                return port;
            } catch (IOException e) {
                // port is busy, try the next one
            }
        }
        // Reached only after every port in the range failed to bind.
        throw new IOException("No free port found for range: " + BASE_PORT + " - " + (BASE_PORT + SEARCH_PORT_RANGE));
    }

}
