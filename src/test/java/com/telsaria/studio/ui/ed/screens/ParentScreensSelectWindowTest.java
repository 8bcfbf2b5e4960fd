/*
 * Builds a platform project whose web sources jar holds a user browser screen and waits until the
 * base projects list screens. It then makes an in-memory ExtUser that replaces the platform User
 * and opens the extension window on the User's template-based screens. Selecting all and
 * submitting must produce three things: a browse descriptor extending the platform descriptor, a
 * controller extending UserBrowser, and a web-screens.xml entry that keeps the parent's screen id.
 * The window is built and shown inside one studio.ui call, and the returned reference is used for
 * the later clicks.
 */
package com.telsaria.studio.ui.ed.screens;

import com.telsaria.cuba.PlatformRepository;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Data model, Create screens for an entity that replaces a platform entity with screens: the window offering
 * to extend the parent's screens opens, and OK writes the checked extension screens (sd/newExtScreen.xml and
 * .java) and registers them in the web module's screens. The window is made as DataModelNavigatorContent
 * makes it: a project entity, which that action needs, is refused by the licence check without a subscription.
 */
class ParentScreensSelectWindowTest {

    @TempDir
    Path dir;

    @Test
    void extensionScreensOfTheParentAreWrittenAndRegistered() throws Exception {
        // The second argument runs userBrowseScreen, which writes the sources jar that holds the
        // user browser screen.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> userBrowseScreen())) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // Base project screens appear asynchronously; without this wait the filter below could
            // find no parent screen and the window would offer nothing.
            studio.await(() -> project.allBaseProjects().stream().anyMatch(bp -> !bp.getScreens().isEmpty()));
            ParentScreensSelectWindow window = studio.ui(() -> {
                // The platform User is taken from the base projects' entities; get() fails the
                // test if it is absent.
                Entity user = project.allBaseProjects().stream().flatMap(bp -> bp.getAllEntities().stream())
                        .filter(e -> "User".equals(e.getClassName())).findFirst().get();
                // ExtUser is made in memory, with its package, parent and replace flag set by hand
                // rather than through the entity designer.
                Entity extUser = new Entity("ExtUser", "com.company.sales.entity");
                extUser.setParent(user);
                extUser.setParentClassName("User");
                extUser.setReplaceParent(true);
                Set<Screen> parentScreens = project.allBaseProjects().stream().flatMap(bp -> bp.getScreens().stream())
                        .filter(s -> s.getId().contains("$User.") && s.isBasedOnTemplate())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                ParentScreensSelectWindow w = new ParentScreensSelectWindow(parentScreens, project, extUser, studio.app,
                        studio.app.getBean(ScreenTemplateBrowse.class));
                // Showing the window attaches it to the session's UI, so the clicks below reach
                // its buttons.
                studio.app.showWindow(w);
                return w;
            });
            studio.ui(() -> {
                // Every offered screen is checked before submitting, so the browse screen is among
                // those written.
                click(window, "AttributesAppendWindow.selectAll");
                click(window, "Ctrl+Enter");
            });

            String web = "modules/web/src/com/company/sales/";
            // The extension screen goes into a folder named after the entity in lower case,
            // extuser, with the hyphenated file name ext-user-browse.xml.
            String xml = studio.read(web + "web/extuser/ext-user-browse.xml");
            assertTrue(xml.contains("extends=\"com/telsaria/cuba/web/app/user/user-browse.xml\""), xml);
            assertTrue(xml.contains("class=\"com.company.sales.web.extuser.ExtUserBrowser\""), xml);
            String controller = studio.read(web + "web/extuser/ExtUserBrowser.java");
            assertTrue(controller.contains("package com.company.sales.web.extuser;"), controller);
            assertTrue(controller.contains("public class ExtUserBrowser extends UserBrowser"), controller);
            // The web-screens.xml registration is polled because it can lag behind the written
            // files; once it appears, the entry must reuse the parent id sec$User.browse.
            studio.await(() -> studio.read(web + "web-screens.xml").contains("com/company/sales/web/extuser/ext-user-browse.xml"));
            assertTrue(studio.read(web + "web-screens.xml").contains("id=\"sec$User.browse\""), studio.read(web + "web-screens.xml"));
        }
    }

    /** The platform's web module (its sources jar) with the user browser screen, registered in cuba-web-screens.xml. */
    private static void userBrowseScreen() {
        // Folder of the cuba-web artifact for the fixture's platform version in the local Maven
        // repository under the user's home.
        Path dir = Paths.get(System.getProperty("user.home"), ".m2", "repository", "com", "telsaria", "cuba", "cuba-web",
                StudioSessionFixture.PLATFORM);
        try {
            // Writes a sources jar with two entries: a screens config registering sec$User.browse,
            // and the descriptor it points to, whose controller class is UserBrowser.
            PlatformRepository.jar(dir.resolve("cuba-web-" + StudioSessionFixture.PLATFORM + "-sources.jar"), Map.of(
                    "cuba-web-screens.xml", "<screen-config xmlns=\"http://schemas.telsaria.com/cuba/screens.xsd\">\n"
                            + "    <screen id=\"sec$User.browse\" template=\"com/telsaria/cuba/web/app/user/user-browse.xml\"/>\n"
                            + "</screen-config>\n",
                    "com/telsaria/cuba/web/app/user/user-browse.xml", "<window xmlns=\"http://schemas.telsaria.com/cuba/window.xsd\"\n"
                            + "        class=\"com.telsaria.cuba.web.app.user.UserBrowser\"\n"
                            + "        messagesPack=\"com.telsaria.cuba.web.app.user\">\n    <layout/>\n</window>\n"));
        } catch (IOException e) {
            // Rethrown unchecked, so callers such as the lambda in the test do not have to handle
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
