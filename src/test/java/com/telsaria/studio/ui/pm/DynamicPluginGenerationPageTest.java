/*
 * Covers the dynamic plugin page reached from the project navigator, with the test's fixture
 * closed after each test. One test submits the page untouched and checks that no
 * extension-config.xml appears. The other fills in the component names, ticks the caption
 * property, adds a custom property with a default and submits, then checks the written config and
 * icons. It then closes the studio and starts a new one that reopens the project and loads the
 * plugin. Both tests delete the plugin folder, which lies under the studio's plugins path rather
 * than the temp directory.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.plugin.CustomComponent;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Project properties > Generate dynamic plugin (DynamicPluginGenerationPage): the plugin folder is written from
 * plugin/to_process/dynamic/component and the icon placeholders, and the next start of the studio loads it
 * (PluginsRepository, DynamicUiComponentLoader compiling the component sources of plugin/to_process/component).
 */
class DynamicPluginGenerationPageTest {

    @TempDir
    Path dir;
    /**
     * Assigned in each test and replaced partway through the second one, so close acts on the
     * latest fixture.
     */
    StudioSessionFixture studio;

    @AfterEach
    void close() throws Exception {
        // Closes whichever fixture the test assigned last.
        studio.close();
    }

    /** The text field beside its caption label in the page's form grid. */
    private static TextField field(DynamicPluginGenerationPage page, String caption) {
        // Picks the grid that contains a label with this caption, since the page may hold more
        // than one GridLayout.
        GridLayout grid = find(page.getPageLayout(), GridLayout.class,
                g -> find(g, Label.class, l -> caption.equals(l.getValue())) != null);
        Label label = find(grid, Label.class, l -> caption.equals(l.getValue()));
        // The field sits in column 1 of the label's row. getComponentArea gives the label's cell,
        // and getRow1 gives its top row, so a label in row 2 yields the component at (1, 2).
        return (TextField) grid.getComponent(1, grid.getComponentArea(label).getRow1());
    }

    /** OK with the component name left empty is refused: no plugin is written. */
    @Test
    void emptyComponentNameIsRefused() throws Exception {
        // The plugins path belongs to the studio and not to the temp directory, hence the delete
        // in finally.
        Path plugin = Studio.getPluginsPath().resolve("sales");
        studio = new StudioSessionFixture(dir);
        try {
            // The navigator is used only after the Gradle project properties are loaded.
            studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
            studio.ui(() -> click(studio.find(ProjectNavigatorContent.class, c -> true), "ProjectNavigatorContent.generateDynamicPlugin"));
            DynamicPluginGenerationPage page = (DynamicPluginGenerationPage) studio.page();
            // Ctrl+Enter is clicked as the page's submit shortcut while the component name is
            // still empty.
            studio.ui(() -> click(page.getPageLayout(), "Ctrl+Enter"));
            // Only the absence of the config file is checked.
            assertFalse(Files.exists(plugin.resolve("extension-config.xml")));
        } finally {
            PlatformArtifacts.delete(plugin);
        }
    }

    @Test
    void pluginIsWrittenAndLoadedAtTheNextStart() throws Exception {
        Path plugin = Studio.getPluginsPath().resolve("sales");
        studio = new StudioSessionFixture(dir);
        try {
            studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
            studio.ui(() -> click(studio.find(ProjectNavigatorContent.class, c -> true), "ProjectNavigatorContent.generateDynamicPlugin"));
            DynamicPluginGenerationPage page = (DynamicPluginGenerationPage) studio.page();
            studio.ui(() -> {
                field(page, "PluginGenerationWindow.uiComponentName").setValue("stepper");
                field(page, "PluginGenerationWindow.uiComponentClassName").setValue("Stepper");
                field(page, "PluginGenerationWindow.uiComponentModelClassName").setValue("StepperModel");
                // Ticking the caption property is what the later check for setComponentCaption on
                // the loaded class relies on.
                find(page.getPageLayout(), CheckBox.class, c -> "PluginGenerationWindow.propertyCaption".equals(c.getCaption())).setValue(true);
                click(page.getPageLayout(), "PluginGenerationWindow.addCustomProperty");
                Table table = find(page.getPageLayout(), Table.class, t -> true);
                // The row just added is the table's first item, and its name property is set
                // directly on the container item.
                table.getItem(table.getItemIds().iterator().next()).getItemProperty("name").setValue("step");
                ((TextField) find(table, HorizontalLayout.class, h -> true).getComponent(0)).setValue("one");
                click(page.getPageLayout(), "Ctrl+Enter");
            });
            String config = Files.readString(plugin.resolve("extension-config.xml"));
            assertTrue(config.contains("<componentClassName>Stepper</componentClassName>"), config);
            assertTrue(config.contains("<customProperty name=\"step\" type=\"STRING\" defaultValue=\"one\"/>"), config);
            assertTrue(Files.exists(plugin.resolve("icons/palette/Stepper.png")));
            assertTrue(Files.exists(plugin.resolve("icons/hierarchy/Stepper.png")));

            // the next start: a new studio opening the project from its recent projects
            studio.close();
            // A new fixture on the same directory, with a no-op configurer and false as the third
            // argument; the project is then opened by clicking its name.
            studio = new StudioSessionFixture(dir, c -> { }, false);
            studio.ui(() -> studio.clickProjectName());
            studio.await(() -> studio.find(ProjectView.class, v -> true) != null);
            PluginsRepository plugins = studio.app.getBean(PluginsRepository.class);
            // The plugin is registered under its folder name.
            assertNotNull(plugins.getPlugin("sales"));
            // the screen designer's palette asks the project's beans for the extensions of "uiComponent"
            List<CustomComponent> components = studio.ui(() -> plugins.getExtensionBeans(studio.app, "uiComponent"));
            assertEquals(1, components.size());
            CustomComponent stepper = components.get(0);
            assertEquals("com.company.sales.component.Stepper", stepper.getComponentClassName());
            assertEquals("com.company.sales.component.StepperModel", stepper.getModelClassName());
            // The class comes from the dynamic plugins class loader. A no-arg instance of it must
            // return the default "one" from getStep, the value entered on the page.
            Class<?> component = plugins.getDynamicPluginsClassLoader().loadClass(stepper.getComponentClassName());
            assertNotNull(component.getMethod("setComponentCaption", String.class));
            assertEquals("one", component.getMethod("getStep").invoke(component.getConstructor().newInstance()));
        } finally {
            PlatformArtifacts.delete(plugin);
        }
    }
}
