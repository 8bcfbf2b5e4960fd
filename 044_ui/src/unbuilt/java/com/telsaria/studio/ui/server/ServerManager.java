/*
 * Runs an embedded Jetty web server on the loopback address that serves the Vaadin UI under
 * /studio, one server per project. When project data import finishes, projectImported probes for a
 * free port from 30200 upwards and calls startServer under a progress indicator. The bound port is
 * then stored on the project as user data. Each request passes first through DumbModelHandler,
 * then the web app, then a shutdown handler, and SessionCommitListener reacts when a session ends.
 * Closing the project stops the server.
 */
package com.telsaria.studio.ui.server;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Key;
import com.vaadin.server.communication.JSR356WebsocketInitializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ShutdownHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class ServerManager implements ProjectDataImportedListener, ProjectComponent {

    public static final String PROJECT_BEAN_ATTR = "ProjectBean";
    /**
     * Set on the project only after server.start() succeeds, so it holds the port actually in use.
     */
    public static final Key<Integer> JETTY_PORT_STARTED_KEY = Key.create("telsaria.cuba.jetty.portStarted");

    /**
     * Together with SEARCH_PORT_RANGE this gives ports 30200 to 30299 to probe, since the loop's
     * upper bound is exclusive.
     */
    public static final int BASE_PORT = 30200;
    public static final int SEARCH_PORT_RANGE = 100;

    /**
     * Null until a start is attempted and reset to null when start fails; projectImported starts
     * nothing while it is non-null, and stopServer leaves it set.
     */
    @Nullable
    private Server server;
    private final StartupManager startupManager;
    final Project project;
    static Logger log = Logger.getInstance(ServerManager.class);

    public ServerManager(StartupManager startupManager, Project project) {
        this.startupManager = startupManager;
        this.project = project;
        // Subscribing here makes projectImported run once the project's data import completes.
        ProjectDataImportedListener.subscribe(project, this);
    }

    /**
     * Throws IllegalStateException when the system path is missing, and RuntimeException when
     * Jetty cannot start.
     */
    public void startServer(Integer port) {
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/studio");
        webapp.setInitParameter("productionMode", "true");
        webapp.setClassLoader(this.getClass().getClassLoader());
        // Browsers keep cookies per host rather than per port, so the port in the name keeps
        // sessions of servers on different ports from overwriting each other's cookie.
        webapp.getServletContext().getSessionCookieConfig().setName("studio_" + port);


        // Static resources come from the IDE system directory; a missing directory fails before
        // anything is started.
        Path path = Paths.get(PathManager.getSystemPath());
        if (!Files.exists(path)) {
            throw new IllegalStateException("Invalid web resources path: " + path);
        }
        webapp.setResourceBase(path.toString());

        ServletHolder servletHolder = new ServletHolder();
        servletHolder.setClassName("com.telsaria.studio.ui.app.StudioApplicationServlet");
        servletHolder.setAsyncSupported(true);
        servletHolder.setInitParameter("UI", "com.telsaria.studio.ui.app.MainUi");
        servletHolder.setInitParameter("UIProvider", "com.telsaria.studio.ui.app.CubaUIProvider");
        servletHolder.setInitParameter("widgetset", "com.telsaria.studio.ui.StudioApplicationWidgetset");
        servletHolder.setInitParameter("org.atmosphere.websocket.maxIdleTime", "3600000"); // 1 hour
        // Init order 0 loads the servlet when the server starts instead of on the first request.
        servletHolder.setInitOrder(0);

        webapp.addServlet(servletHolder, "/*");
        webapp.addServlet(servletHolder, "/VAADIN/*");
        // Registers the JSR 356 websocket endpoints that Vaadin push uses.
        webapp.addEventListener(new JSR356WebsocketInitializer());

        webapp.addEventListener(new HttpSessionListener() {
            @Override
            public void sessionCreated(HttpSessionEvent se) {
            }

            @Override
            public void sessionDestroyed(HttpSessionEvent se) {
            }
        });

        // Commits open editors whenever a session ends; see SessionCommitListener.
        webapp.addEventListener(new SessionCommitListener(this));

        ShutdownHandler shutdownHandler = new ShutdownHandler("studio");

        HandlerList handlerList = new HandlerList();
        // HandlerList stops at the first handler that marks the request handled, so this order
        // lets DumbModelHandler reject requests before the web app sees them.
        handlerList.setHandlers(new Handler[]{new DumbModelHandler(), webapp, shutdownHandler});
        server.setHandler(handlerList);

        try {
            server.start();
            project.putUserData(JETTY_PORT_STARTED_KEY, port);
        } catch (Exception e) {
            // Releases whatever was partly started; clearing server afterwards lets a later
            // projectImported try again.
            stopServer();
            server = null;
            throw new RuntimeException("Unable to start server", e);
        }

        // Sessions expire after one day of inactivity, which is 86400 seconds.
        webapp.getSessionHandler().getSessionManager().setMaxInactiveInterval((int) TimeUnit.DAYS.toSeconds(1));
    }


    /**
     * Does nothing if no server was created; stop errors are only logged, so closing the project
     * carries on.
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
        if (server != null)
            return;
        // Runs on the calling thread with a progress indicator that cannot be cancelled; a failure
        // from probing or starting is shown to the user as a notification rather than thrown.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                () -> {
                    try {
                        int port = findFreePort();
                        startServer(port);
                    } catch (Exception e) {
                        CubaNotificationsManager.error("Exception during Jetty Server start", e, project);
                    }
                },
                "Starting Jetty Server", false, project
        );
    }

    @Override
    public void projectClosed() {
        stopServer();
    }

    /**
     * Each candidate port is bound and released at once, and the first that binds is returned; for
     * example, if 30200 is in use, the IOException is swallowed and 30201 is tried next.
     */
    private int findFreePort() throws IOException {
        for (int port = BASE_PORT; port < BASE_PORT + SEARCH_PORT_RANGE; ++port) {
            try {
                new ServerSocket(port).close();
                return port;
            } catch (IOException e) {
                // ignore
            }
        }
        throw new IOException("No free port found for range: " + BASE_PORT + " - " + (BASE_PORT + SEARCH_PORT_RANGE));
    }

    // Rejects requests while the project is being indexed
    class DumbModelHandler extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
            // While indexing runs, the request gets 503 and is marked handled; otherwise it is
            // left unhandled so the web app handler receives it.
            if (DumbService.isDumb(project)) {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                baseRequest.setHandled(true);
            }
        }
    }

}
