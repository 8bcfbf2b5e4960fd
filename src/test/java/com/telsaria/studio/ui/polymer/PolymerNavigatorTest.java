/*
 * Checks the front navigator tab that appears for a project with a polymer client module, running
 * inside a full studio session. Before each test, the project's Gradle scripts are extended with
 * the module, which gets package.json, manifest.json and one app-shell component. The project is
 * then imported and setup waits until the tab's settings button is visible. The tests click the
 * tab's actions and inspect the page that opens or the files that are written. One test posts file
 * change events itself and waits for the project model to pick up a nested component next to a
 * root component with the same file name.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 42: a project with the polymer client module (settings.gradle and build.gradle, as ProjectParser reads
 * them) shows the front tab in the navigator, with the module's components: Edit opens the component's
 * designer, New the template browser, whose blank component template (modules/backend/templates/polymer)
 * creates a component; its settings button opens PolymerSettingsWindow, whose OK writes the app manifest.
 */
class PolymerNavigatorTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    /**
     * The front navigator content, looked up on the UI thread once the project is imported.
     */
    PolymerNavigatorContent front;

    @BeforeEach
    void openPolymerProject() throws Exception {
        studio = new StudioSessionFixture(dir, c -> { }, false);
        studio.write("settings.gradle", studio.read("settings.gradle")
                + "include(\":${modulePrefix}-polymer-client\")\n"
                + "project(\":${modulePrefix}-polymer-client\").projectDir = new File(settingsDir, 'modules/polymer-client')\n");
        studio.write("build.gradle", studio.read("build.gradle")
                + "def polymerClientModule = project(\":${modulePrefix}-polymer-client\")\n");
        // Only the package name is given, which is enough for the module to be read.
        studio.write("modules/polymer-client/package.json", "{\"name\": \"sales-front\"}\n");
        // The manifest's name "Sales" is the value that settingsWriteTheManifest uses to find its
        // field.
        studio.write("modules/polymer-client/manifest.json", "{\"name\": \"Sales\", \"short_name\": \"sales\"}\n");
        // The component sits in the app-shell subfolder, and its dom-module id is sales-app.
        studio.write("modules/polymer-client/src/app-shell/sales-app.html",
                "<dom-module id=\"sales-app\"><template><div>Sales</div></template></dom-module>\n");
        studio.importProject();
        front = studio.ui(() -> studio.find(PolymerNavigatorContent.class, c -> true));
        // The settings button becomes visible only once the tab has the module loaded, so setup
        // waits for it before any test clicks.
        studio.await(() -> find(front, Button.class,
                b -> "PolymerClientNavigatorContent.settings".equals(b.getCaption())).isVisible());
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void frontTabListsComponentsAndEditOpensTheDesigner() {
        studio.ui(() -> {
            // The tab content sits inside an Accordion, and the tab itself must be visible.
            Accordion accordion = (Accordion) front.getParent();
            assertTrue(accordion.getTab(front).isVisible(), "the front tab is shown");
            Tree tree = find(front, Tree.class, t -> true);
            // Selects the tree item whose text contains sales-app. If there is none, the failure
            // lists every item.
            tree.setValue(tree.getItemIds().stream().filter(i -> i.toString().contains("sales-app")).findFirst()
                    .orElseThrow(() -> new AssertionError("components: " + tree.getItemIds())));
            click(front, "edit");
        });
        assertTrue(studio.page() instanceof PolymerComponentDesignPage);
    }

    @Test
    void newOpensTheTemplateBrowser() {
        studio.ui(() -> click(front, "new"));
        assertTrue(studio.page() instanceof PolymerTemplateBrowse);
    }

    @Test
    void blankComponentTemplateCreatesTheComponent() {
        studio.ui(() -> {
            click(front, "new");
            find(studio.page().getPageLayout(), PaletteTemplatesLayout.class, p -> true).selectFirstTemplate();
            // the component name field, filled with the project's namespace
            find(studio.page().getPageLayout(), TextField.class, f -> "sales-".equals(f.getValue())).setValue("sales-orders");
            click(studio.page().getPageLayout(), "ScreenTemplateBrowse.create");
        });
        // The new component file is written at the src root, named after the component.
        String component = studio.read("modules/polymer-client/src/sales-orders.html");
        assertTrue(component.contains("<dom-module id=\"sales-orders\">"), component);
        assertTrue(component.contains("Polymer({is: 'sales-orders'});"), component);
    }

    @Test
    void fileInASubfolderIsNotTakenForTheSameNamedRootComponent() throws Exception {
        Project project = studio.ui(() -> studio.app.getBean(Project.class));
        Path root = studio.write("modules/polymer-client/src/sales-menu.html",
                "<dom-module id=\"sales-menu\"><template></template></dom-module>\n");
        // The file is written outside the studio, so a CREATE event is posted to make the project
        // model read it.
        studio.ui(() -> studio.app.getBean(EventEngine.class).post(new FileChangeEvent(root, FileChangeEvent.Type.CREATE)));
        // Waits until the root sales-menu component is registered before the nested file is added.
        studio.await(() -> project.getPolymerProject().getComponents().stream().anyMatch(c -> "sales-menu".equals(c.getName())));
        // Same file name as the root component but in views/, with a different dom-module id.
        Path nested = studio.write("modules/polymer-client/src/views/sales-menu.html",
                "<dom-module id=\"sales-views-menu\"><template></template></dom-module>\n");
        studio.ui(() -> studio.app.getBean(EventEngine.class).post(new FileChangeEvent(nested, FileChangeEvent.Type.CREATE)));
        // Passes once a component with the reference views/sales-menu.html appears, which means
        // the nested file was added as its own component.
        studio.await(() -> project.getPolymerProject().getComponents().stream()
                .anyMatch(c -> "views/sales-menu.html".equals(c.getReference())));
    }

    @Test
    void settingsWriteTheManifest() {
        studio.ui(() -> {
            click(front, "PolymerClientNavigatorContent.settings");
            PolymerSettingsWindow window = studio.find(PolymerSettingsWindow.class, w -> true);
            // The settings window's field is found by its current value, the manifest's name, and
            // given a new name before OK.
            find(window, TextField.class, f -> "Sales".equals(f.getValue())).setValue("Sales front");
            click(window, "Ctrl+Enter");
        });
        assertTrue(studio.read("modules/polymer-client/manifest.json").contains("Sales front"));
    }
}
