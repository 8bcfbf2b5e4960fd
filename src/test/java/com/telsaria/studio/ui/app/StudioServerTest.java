/*
 * Starts the real StudioServer on a free port and inspects it over HTTP with the JDK client. One
 * test makes the bootstrap and UI-init requests, then follows the session cookie into Jetty's
 * session handler to read the App that the init request built and checks its main window and its
 * open windows. The other two fetch the compiled widgetset through StudioSessionFixture and look
 * for server class names in it. Each test stops its server in a finally block, so a failed
 * assertion does not leave it running.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTree;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ComponentHierarchyInherited;
import com.telsaria.studio.ui.sd.layout.dd.criterions.InheritedComponentInContainer;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsHierarchy;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsTarget;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsWysiwyg;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsEmptyPlaceOnTree;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsGridLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the studio's start as a browser would reach it, without a browser: the launcher serves the
 * bootstrap page, then the UI-init request builds App. Surefire points user.home at an empty folder,
 * so the licence agreement has not been accepted yet.
 */
class StudioServerTest {

    @Test
    void startBuildsWelcomeViewBehindLicenseWindow() throws Exception {
        // Port 0 lets the system choose a free port; the first connector reports the one it bound.
        Server server = StudioServer.start(0);
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            String base = "http://localhost:" + port + "/";
            // The cookie manager keeps the session cookie from the bootstrap answer, so the init
            // request reaches the same HTTP session.
            CookieManager cookies = new CookieManager();
            HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("studio"), "bootstrap page names the studio theme");

            // The query imitates the browser details the bootstrap script sends: v-appId and v-wn
            // name the UI and its window, v-curdate carries the current time, and v-loc the page
            // address, URL-encoded.
            String init = base + "?v-browserDetails=1&theme=studio&v-appId=ROOT&v-sh=900&v-sw=1440&v-cw=1440"
                    + "&v-ch=800&v-vw=1440&v-vh=800&v-curdate=" + System.currentTimeMillis()
                    + "&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false&v-wn=ROOT-1&v-loc="
                    + URLEncoder.encode(base, StandardCharsets.UTF_8);
            // The init request is a POST with an empty body; its answer is the UI's first state,
            // and only its status is checked.
            HttpResponse<String> uidl = client.send(HttpRequest.newBuilder(URI.create(init))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, uidl.statusCode());

            SessionHandler sessions = ((ServletContextHandler) server.getHandler()).getSessionHandler();
            // The first stored cookie is taken as the session's; getId turns its value into the id
            // the session handler looks sessions up by.
            String sessionId = cookies.getCookieStore().getCookies().get(0).getValue();
            HttpSession session = sessions.getSession(sessions.getSessionIdManager().getId(sessionId));
            App app = (App) session.getAttribute(App.APP_SESSION_ATTR);
            assertNotNull(app, "App stored itself in the HTTP session");

            // App's content is a MainWindow whose content is an ordered layout; the welcome view
            // is looked for among that layout's direct children only.
            MainWindow mainWindow = (MainWindow) app.getContent();
            Iterable<Component> views = (AbstractOrderedLayout) mainWindow.getContent();
            assertTrue(StreamSupport.stream(views.spliterator(), false).anyMatch(c -> c instanceof WelcomeView));
            assertTrue(app.getWindows().stream().anyMatch(w -> w instanceof LicenseWindow),
                    "the licence agreement window is open until it is accepted");
        } finally {
            server.stop();
        }
    }

    @Test
    void pageLoadsTheWidgetsetThatHoldsTheCanvasConnector() throws Exception {
        Server server = StudioServer.start(0);
        try {
            String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
            assertTrue(StudioSessionFixture.get(base).contains(StudioSessionFixture.WIDGETSET), "the bootstrap page names the studio's widgetset");
            // the permutation's connector bundle maps the server class to its connector
            assertTrue(StudioSessionFixture.compiledWidgetset(server).contains(LayoutEditor.class.getName()));
        } finally {
            server.stop();
        }
    }

    @Test
    void widgetsetHoldsTheClientHalfOfTheStudiosDropCriteria() throws Exception {
        Server server = StudioServer.start(0);
        try {
            // compiledWidgetset reads the loader script, takes the first 32-digit hexadecimal name
            // in it as the permutation and returns that permutation's script.
            String compiled = StudioSessionFixture.compiledWidgetset(server);
            // the criteria factory finds a client criterion by its server class's name, which a drop target paints
            for (Class<?> criterion : List.of(AutoScrollOnTable.class, AutoScrollOnTree.class,
                    ComponentHierarchyInherited.class, InheritedComponentInContainer.class, ItemSourceIsHierarchy.class,
                    ItemSourceIsTarget.class, ItemSourceIsWysiwyg.class, TargetIsEmptyPlaceOnTree.class,
                    TargetIsGridLayout.class)) {
                // Each name is matched in single quotes, as a string literal, so a longer class
                // name that only starts with it does not count.
                assertTrue(compiled.contains("'" + criterion.getName() + "'"), criterion.getName());
            }
        } finally {
            server.stop();
        }
    }
}
