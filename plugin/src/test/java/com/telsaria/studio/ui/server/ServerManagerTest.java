/*
 * Gets the plug-in's ServerManager as a project component of a PluginHost project and drives its
 * embedded server. One test starts the server on a free loopback port and fetches the Vaadin
 * bootstrap script, the widgetset loader and the theme stylesheet under /studio. Another makes the
 * start fail on a taken port and then expects projectImported to start the server. The third ends
 * a session on the Swing event thread and expects that call to return. Each test sets
 * idea.system.path first, and tearDown calls projectClosed before disposing the root.
 */
package com.telsaria.studio.ui.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project component ServerManager, created by the host example from plugin.xml, starts
 * Jetty on a free port with the studio servlet at /studio, which serves the Vaadin client's bootstrap, the
 * designer's widgetset and its theme.
 */
@Tag("ide")
class ServerManagerTest {
    @TempDir
    Path projectDir;

    @TempDir
    Path systemDir;

    private final Disposable root = Disposer.newDisposable();

    /**
     * Set by each test; tearDown closes the project through it only when a test got that far.
     */
    private ServerManager manager;

    @AfterEach
    void tearDown() {
        if (manager != null) {
            manager.projectClosed();
        }
        Disposer.dispose(root);
    }

    @Test
    void servesTheDesignerServletAtStudio() throws Exception {
        // the IDE's system folder, the web context's resource base
        System.setProperty("idea.system.path", systemDir.toString());
        Project project = new PluginHost(projectDir, root).getProject();
        manager = project.getComponent(ServerManager.class);

        // Binding a server socket to port 0 lets the system choose a free port; closing it at once
        // frees that port for the server.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        manager.startServer(port);
        // A successful start stores its port in the project's user data under this key.
        assertEquals(port, project.getUserData(ServerManager.JETTY_PORT_STARTED_KEY));

        String studio = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/studio/";
        HttpURLConnection connection = (HttpURLConnection) new URL(studio + "VAADIN/vaadinBootstrap.js").openConnection();
        // A 200 answer shows that the servlet is mapped under /studio.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(script.contains("vaadin"), script);
        }

        // in production mode the page loads only the precompiled widgetset that the servlet names and MainUi's
        // precompiled theme
        for (String resource : new String[]{
                "VAADIN/widgetsets/com.telsaria.studio.ui.StudioApplicationWidgetset/com.telsaria.studio.ui.StudioApplicationWidgetset.nocache.js",
                "VAADIN/themes/studio-light/styles.css"}) {
            assertEquals(200, ((HttpURLConnection) new URL(studio + resource).openConnection()).getResponseCode(), resource);
        }
    }

    @Test
    void anImportAfterAFailedStartStartsTheServer() throws Exception {
        System.setProperty("idea.system.path", systemDir.toString());
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        manager = project.getComponent(ServerManager.class);

        // The socket stays open while startServer runs, so the port is taken and the start throws.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertThrows(RuntimeException.class, () -> manager.startServer(taken.getLocalPort()));
        }
        // A failed start leaves the port key unset.
        assertNull(project.getUserData(ServerManager.JETTY_PORT_STARTED_KEY));
        manager.projectImported();
        // The key is checked only after awaitLater returns, so the assertion also holds if the
        // import starts the server after projectImported has returned.
        host.awaitLater();
        assertNotNull(project.getUserData(ServerManager.JETTY_PORT_STARTED_KEY), "the import starts the server");
    }

    @Test
    void aSessionEndingOnTheEventThreadCommitsAndReturns() throws Exception {
        // closing the project stops the server on the event thread, and the stop ends the open sessions
        System.setProperty("idea.system.path", systemDir.toString());
        Project project = new PluginHost(projectDir, root).getProject();
        manager = project.getComponent(ServerManager.class);

        CompletableFuture<Void> ended = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // A null event is passed, and the call must return on the event thread for the future
            // below to complete.
            new SessionCommitListener(manager).sessionDestroyed(null);
            ended.complete(null);
        });
        // If the call blocks the event thread, this fails with a TimeoutException after 20
        // seconds.
        ended.get(20, TimeUnit.SECONDS);
    }
}
