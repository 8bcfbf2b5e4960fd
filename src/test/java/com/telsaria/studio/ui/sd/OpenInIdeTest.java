/*
 * Tests the studio's IDE link using the JDK HttpServer in place of the IDE. openProject starts the
 * server on a free loopback port, passes that port to the studio configuration, writes the
 * project's sales.ipr, and selects customer-browse.xml in the navigator tree. The server records
 * each request's query in requests, and the tests compare that list with the project and open
 * parameters they expect.
 */
package com.telsaria.studio.ui.sd;

import com.sun.net.httpserver.HttpServer;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 56: the project view's status panel shows the IDE listening on the IDE port of the studio's
 * settings (here a local HTTP server standing for the IDE) as connected; the Generic UI navigator's
 * IDE button sends the selected screen to it; with the screen open in its designer, the same button
 * first saves the designer's changes.
 */
class OpenInIdeTest {

    static final String SCREEN = "modules/web/src/com/company/sales/web/customer/customer-browse.xml";

    @TempDir
    Path dir;
    HttpServer ide;
    /**
     * The server's handler thread appends while the test thread reads, so a copy-on-write list is
     * used.
     */
    List<String> requests = new CopyOnWriteArrayList<>();
    StudioSessionFixture studio;
    GenericUiNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through
        // getAddress().getPort(); a backlog of 0 means the system default.
        ide = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ide.createContext("/", exchange -> {
            // getQuery() returns the decoded query, so the test compares paths as plain text.
            requests.add(exchange.getRequestURI().getQuery());
            byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, and close() ends the exchange.
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        ide.start();
        // This is the only test class here that passes true as the third argument, and the IDE
        // port set in the config is the one the server listens on.
        studio = new StudioSessionFixture(dir, config -> config.setIdePort(ide.getAddress().getPort()), true);
        studio.write("sales.ipr", "<project version=\"4\"/>\n"); // IDEA's files exist: no Gradle task to make them
        navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
        Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
        // Polls until the navigator lists the screen; selecting any earlier would make
        // findFirst().get() throw.
        studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
        studio.ui(() -> {
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
        });
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
        // The server is stopped after the session is closed; stop(0) does not wait for exchanges
        // still in progress.
        ide.stop(0);
    }

    @Test
    void statusPanelShowsTheIdeConnected() throws InterruptedException {
        // Passes only once a label with the value "ProjectView.ideStatusOn" exists and is enabled.
        studio.await(() -> studio.find(Label.class, l -> "ProjectView.ideStatusOn".equals(l.getValue()) && l.isEnabled()) != null);
    }

    @Test
    void ideButtonSendsTheSelectedScreenToTheIde() {
        studio.ui(() -> click(navigator, "ide"));
        // Comparing the whole list also shows that exactly one request arrived: the sales.ipr
        // path, then the screen's path with a "::0" suffix.
        assertEquals(List.of("project=" + studio.projectDir.resolve("sales.ipr") + "&open="
                + studio.projectDir.resolve(SCREEN) + "::0"), requests);
    }

    @Test
    void ideButtonSavesTheOpenDesignerFirst() {
        studio.ui(() -> click(navigator, "edit"));
        studio.ui(() -> {
            // The caption field is found by its current value and given literal text, leaving the
            // designer with an unsaved change.
            find(studio.page().getPageLayout(), TextField.class, f -> "msg://browseCaption".equals(f.getValue()))
                    .setValue("All customers");
            // The IDE button is clicked in the same block, while that change is still unsaved.
            click(navigator, "ide");
        });
        assertTrue(studio.read(SCREEN).contains("caption=\"All customers\""), studio.read(SCREEN));
        // The save must not add a second request to the IDE.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).endsWith("&open=" + studio.projectDir.resolve(SCREEN) + "::0"), requests.toString());
    }
}
