/*
 * Checks the context menu of the front navigator's component tree by invoking the tree's action
 * handlers directly, without any client-side right-click. Setup matches PolymerNavigatorTest: the
 * Gradle scripts get a polymer client module with package.json, manifest.json and one app-shell
 * component, the project is imported, and setup waits for the tab's settings button. The single
 * test reads the handlers from the tree by reflection. It asks each handler for the sales-app
 * item's actions, runs the first Edit it finds and expects the component designer page.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.event.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.Tree;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The context menu of the front navigator's component tree (a project with a polymer client module):
 * a component offers Edit, and choosing it on the component opens its designer.
 */
class PolymerTreeContextMenuTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    PolymerNavigatorContent front;

    @BeforeEach
    void openPolymerProject() throws Exception {
        studio = new StudioSessionFixture(dir, c -> { }, false);
        studio.write("settings.gradle", studio.read("settings.gradle")
                + "include(\":${modulePrefix}-polymer-client\")\n"
                + "project(\":${modulePrefix}-polymer-client\").projectDir = new File(settingsDir, 'modules/polymer-client')\n");
        studio.write("build.gradle", studio.read("build.gradle")
                + "def polymerClientModule = project(\":${modulePrefix}-polymer-client\")\n");
        studio.write("modules/polymer-client/package.json", "{\"name\": \"sales-front\"}\n");
        studio.write("modules/polymer-client/manifest.json", "{\"name\": \"Sales\", \"short_name\": \"sales\"}\n");
        studio.write("modules/polymer-client/src/app-shell/sales-app.html",
                "<dom-module id=\"sales-app\"><template><div>Sales</div></template></dom-module>\n");
        studio.importProject();
        front = studio.ui(() -> studio.find(PolymerNavigatorContent.class, c -> true));
        studio.await(() -> find(front, Button.class,
                b -> "PolymerClientNavigatorContent.settings".equals(b.getCaption())).isVisible());
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void contextMenuEditOpensTheComponentDesigner() throws Exception {
        // Tree keeps its handlers in the private actionHandlers field, so reflection opens it
        // before the UI lambda reads it.
        Field handlersField = Tree.class.getDeclaredField("actionHandlers");
        handlersField.setAccessible(true);
        studio.ui(() -> {
            Tree tree = find(front, Tree.class, t -> true);
            Object component = tree.getItemIds().stream().filter(i -> i.toString().contains("sales-app")).findFirst()
                    .orElseThrow(() -> new AssertionError("components: " + tree.getItemIds()));
            // This cast is unchecked, because the field's runtime value is used as a collection of
            // Action.Handler.
            for (Action.Handler handler : (Collection<Action.Handler>) handlersField.get(tree)) {
                // Action captions are markup, so Edit is recognised by the text ">edit<" inside
                // the caption.
                Action edit = Arrays.stream(handler.getActions(component, tree))
                        .filter(a -> a.getCaption().contains(">edit<")).findFirst().orElse(null);
                if (edit != null) {
                    handler.handleAction(edit, tree, component);
                    // Returning ends the UI callback after the first Edit, so later handlers are
                    // not asked.
                    return null;
                }
            }
            // Reached only when no handler offers an Edit action for the component.
            throw new AssertionError("the component's context menu offers no Edit");
        });
        assertTrue(studio.page() instanceof PolymerComponentDesignPage, "page: " + studio.page());
    }
}
