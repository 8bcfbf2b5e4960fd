/*
 * Both tests follow one path. Each points idea.system.path at a temporary folder, creates the
 * host, subscribes a listener that records each registered panel by its id, and starts the
 * project's ServerManager on a free loopback port. It then POSTs the Vaadin initialising request
 * with a designer id, checks that the 200 reply names the expected designer class, and looks that
 * class up among the recorded panels. tearDown stops the server through projectClosed before
 * disposing the host's root.
 */
package com.telsaria.studio.ui.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.sd.layout.PureDesigner;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.server.ServerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer page that ServerManager serves at /studio: opening it with a pure-designer id makes
 * the plug-in's MainUi create the designer panel and register it in the project's EditorPanelStorage
 * under that id; a screen-designer id gets the screen layout designer.
 */
@Tag("ide")
class MainUiTest {
    @TempDir
    Path projectDir;

    @TempDir
    Path systemDir;

    private final Disposable root = Disposer.newDisposable();

    /**
     * Kept in a field so tearDown can close the server even when the test fails after starting it.
     */
    private ServerManager manager;

    @AfterEach
    void tearDown() {
        // Null when the test failed before the component was taken.
        if (manager != null) {
            manager.projectClosed();
        }
        Disposer.dispose(root);
    }

    @Test
    void opensThePureDesignerOfTheDesignerId() throws Exception {
        // Set before the host is created so it is in force when the host starts; it is
        // process-wide and stays set after the test.
        System.setProperty("idea.system.path", systemDir.toString());
        Project project = new PluginHost(projectDir, root).getProject();
        // A concurrent map, because the listener fills it while the test thread reads it.
        Map<String, EditorPanel> registered = new ConcurrentHashMap<>();
        EditorPanelStorage.getInstance(project).addRegisterListener(registered::put);
        manager = project.getComponent(ServerManager.class);

        int port;
        // Port 0 makes the system pick a free port. The socket is closed before startServer so
        // that the server can bind the port, though another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        manager.startServer(port);

        // the Vaadin client's first request after the bootstrap page: it creates the UI
        String studio = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/studio/";
        // Only the designerId parameter differs between the two tests.
        HttpURLConnection connection = (HttpURLConnection) new URL(studio
                + "?designerId=cuba_pure_designer-1&v-browserDetails=1&v-appId=studio-1&v-wn=studio-1-0.1"
                + "&v-sw=1440&v-sh=900&v-cw=1440&v-ch=900&v-tzo=0&v-rtzo=0&v-dstd=0&v-dston=false"
                + "&v-curdate=0&v-loc=" + studio).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Closing the output stream with nothing written sends the POST with an empty body.
        connection.getOutputStream().close();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String uidl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The UIDL reply must name the designer class.
            assertTrue(uidl.contains(PureDesigner.class.getName()), uidl);
        }

        // The id sent in the request must key a PureDesigner among the recorded registrations.
        assertTrue(registered.get("cuba_pure_designer-1") instanceof PureDesigner, registered.toString());
    }

    @Test
    void opensTheScreenLayoutDesignerOfTheDesignerId() throws Exception {
        System.setProperty("idea.system.path", systemDir.toString());
        Project project = new PluginHost(projectDir, root).getProject();
        Map<String, EditorPanel> registered = new ConcurrentHashMap<>();
        EditorPanelStorage.getInstance(project).addRegisterListener(registered::put);
        manager = project.getComponent(ServerManager.class);

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        manager.startServer(port);

        String studio = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/studio/";
        HttpURLConnection connection = (HttpURLConnection) new URL(studio
                + "?designerId=cuba_designer_properties-1&v-browserDetails=1&v-appId=studio-1&v-wn=studio-1-0.1"
                + "&v-sw=1440&v-sh=900&v-cw=1440&v-ch=900&v-tzo=0&v-rtzo=0&v-dstd=0&v-dston=false"
                + "&v-curdate=0&v-loc=" + studio).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String uidl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(uidl.contains(ScreenLayoutDesigner.class.getName()), uidl);
        }

        // A properties designer id must yield the screen layout designer, registered under that
        // same id.
        assertTrue(registered.get("cuba_designer_properties-1") instanceof ScreenLayoutDesigner, registered.toString());
    }
}
