/*
 * Checks the usage-statistics component StatManager against an HTTP server that the test runs on
 * the loopback address. setUp starts the server, builds a PluginHost project, saves the
 * application-wide statServerUrl and sendStatistics settings, and points the URL at the server.
 * tearDown restores those settings. Each request the server gets is queued as its path and body,
 * and the helper next waits for the first one on a given path. The tests cover the open event
 * after an import, the cancel event when statistics are turned off, and the rewriting of an
 * invalid stored id.
 */
package com.telsaria.studio.backend.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.sun.net.httpserver.HttpServer;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.StatisticsSettingsChangedListener;
import com.telsaria.studio.host.PluginHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared usage-statistics component, which posts its events to the statServerUrl setting: here a server on
 * this machine that the test starts.
 */
@Tag("ide")
class StatManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    /**
     * Each entry is the request path, a space, then the body, which is the form next matches
     * against.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Project project;
    private String savedUrl;
    private boolean savedSend;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port and a backlog of 0 takes the default, so tests
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context matches every path under /event/, such as /event/open and /event/cancel; a
        // response length of -1 sends the 200 with no body.
        server.createContext("/event/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        project = new PluginHost(projectDir, root).getProject();
        // The settings object is application-wide and outlives the test, so its values are saved
        // here and put back in tearDown.
        PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();
        savedUrl = config.statServerUrl;
        savedSend = config.sendStatistics;
        // The URL uses the port the server actually got, read after start.
        config.statServerUrl = "http://localhost:" + server.getAddress().getPort() + "/event/";
    }

    @AfterEach
    void tearDown() {
        PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();
        config.statServerUrl = savedUrl;
        config.sendStatistics = savedSend;
        Disposer.dispose(root);
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    void afterAnImportTheProjectOpenEventGoesToTheSetServer() throws Exception {
        PluginApplicationConfigState.getInstance().sendStatistics = true;
        StatManager statManager = StatManager.getInstance(project);
        // A null here means the component was not created for the project, which the message
        // spells out.
        assertNotNull(statManager, "StatManager is not a declared project component");
        try {
            // The import should post an open event whose body carries this manager's studio id and
            // an os field.
            statManager.projectImported();
            String request = next("/event/open");
            assertTrue(request.contains("\"studioId\":\"" + statManager.getStudioId() + "\""), request);
            assertTrue(request.contains("\"os\":"), request);
        } finally {
            // projectClosed runs even when an assertion fails, so the component is shut down
            // before root is disposed.
            statManager.projectClosed();
        }
    }

    @Test
    void turningStatisticsOffSendsTheDisableEventEvenThoughSendingIsOff() throws Exception {
        // Sending is off, yet the disable notification below must still post a cancel event
        // carrying an eventDate.
        PluginApplicationConfigState.getInstance().sendStatistics = false;

        project.getMessageBus().syncPublisher(StatisticsSettingsChangedListener.STATISTICS_SETTINGS_CHANGED_TOPIC)
                .statisticsDisabled();

        assertTrue(next("/event/cancel").contains("\"eventDate\":"));
    }

    @Test
    void anInvalidIdLongerThanAnIdIsReplacedWhole() throws Exception {
        PluginApplicationConfigState.getInstance().sendStatistics = false;
        // The studio home property is process-wide, so the old value is saved and restored, or
        // cleared if it was unset.
        String savedHome = System.getProperty("studio.user.home");
        System.setProperty("studio.user.home", projectDir.resolve("studio-home").toString());
        Path idFile = projectDir.resolve("studio-home/stat/studioId");
        Files.createDirectories(idFile.getParent());
        // The stored text is longer than an id, so leftover characters would remain if the new id
        // were written over only the start of the file.
        Files.write(idFile, "not-an-id-and-longer-than-the-id-written-over-it".getBytes(StandardCharsets.UTF_8));
        StatManager statManager = StatManager.getInstance(project);
        try {
            statManager.projectImported();
            // The file must hold exactly the id and nothing more, showing the old text was
            // replaced whole.
            assertEquals(statManager.getStudioId(), new String(Files.readAllBytes(idFile), StandardCharsets.UTF_8));
        } finally {
            statManager.projectClosed();
            if (savedHome == null) {
                System.clearProperty("studio.user.home");
            } else {
                System.setProperty("studio.user.home", savedHome);
            }
        }
    }

    /** The next request to the path (stored events of earlier runs may come first), within 30 seconds. */
    private String next(String path) throws InterruptedException {
        // Polls in one-second steps until thirty seconds pass, dropping requests for other paths;
        // if none matches, the deliberately unequal assertEquals fails with the message and the
        // return is never reached.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String request = received.poll(1, TimeUnit.SECONDS);
            if (request != null && request.startsWith(path + " ")) {
                return request;
            }
        }
        assertEquals(path, "no request", "nothing posted to " + path);
        return null;
    }
}
