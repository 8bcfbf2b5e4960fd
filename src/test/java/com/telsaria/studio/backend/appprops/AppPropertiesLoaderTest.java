/*
 * Checks the app properties loaders and their facade against real files in a temporary project
 * folder. Each test builds a ProjectFolder, writes a module's web.xml and properties file, then
 * reads values through a module loader or the facade. The tests cover how a project's own values
 * combine with those of base projects and how writes reach the disk. They also cover how a file
 * change event reloads a loader and is posted on the event bus.
 */
package com.telsaria.studio.backend.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.events.AppPropertiesSourceChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AppPropertiesLoaderTest {

    /**
     * The classpath entry com/demo/app.properties written into web.xml resolves to this file under
     * the core module's src folder.
     */
    static final String APP_PROPERTIES = "modules/core/src/com/demo/app.properties";

    @TempDir
    Path dir;

    @Test
    void propertiesFromWebXmlFilesMergeWithBaseProjectsAndSaveBack() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        // A base project supplies core defaults for two keys, so the own file can be checked both
        // adding to one value and replacing the other.
        folder.project.addOwnBaseProject(BaseProject.newBuilder().setName("cuba").setArtifactGroup("com.telsaria.cuba")
                .setCoreAppProperties(Map.of("cuba.springContextConfig", "com/telsaria/cuba/spring.xml",
                        "cuba.viewsConfig", "com/telsaria/cuba/views.xml")).build());
        // The param value names the same classpath entry twice and puts a file: entry between
        // them, all with surrounding whitespace; the loader is expected to list the classpath name
        // once and skip the file: entry.
        folder.webXml("core", " classpath:com/demo/app.properties\n file:${app.home}/local.app.properties"
                + " classpath:com/demo/app.properties ");
        Path file = folder.write(APP_PROPERTIES, "# core\ncuba.springContextConfig = +com/demo/spring.xml\n"
                + "cuba.viewsConfig = com/demo/views.xml\ncuba.availableLocales = English|en;Русский|ru\n");
        AppPropertiesFacade facade = folder.facade;

        assertEquals(List.of("com/demo/app.properties"), folder.core.getFileNames(), "classpath entries, each once");
        // A value starting with + goes after the base value, separated by a space, while
        // getOwnProperties returns only the project's part without the marker.
        assertEquals("com/telsaria/cuba/spring.xml com/demo/spring.xml",
                facade.getProperty(AppPropertiesFacade.Scope.CORE, "cuba.springContextConfig"), "additive: base first");
        assertEquals(List.of("com/demo/spring.xml"),
                facade.getOwnProperties(AppPropertiesFacade.Scope.CORE, "cuba.springContextConfig"));
        assertEquals("com/demo/views.xml", facade.getProperty(AppPropertiesFacade.Scope.CORE, "cuba.viewsConfig"),
                "a plain value replaces the base projects' one");
        assertEquals("English|en;Русский|ru", facade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"),
                "GLOBAL reads core first; the file is read as UTF-8");

        // A description is written as a # comment line directly above the new key; setting null
        // with a null description then removes the key from the file.
        facade.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.webContextName", "demo", "the context");
        facade.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.viewsConfig", null, null);
        String saved = Files.readString(file);
        assertTrue(saved.contains("# the context\ncuba.webContextName = demo"), saved);
        assertTrue(saved.contains("Русский") && !saved.contains("cuba.viewsConfig"), saved);
        // The loader sees the new key at once, and for the removed key it answers the base
        // project's value again.
        assertEquals("demo", folder.core.getProperty("cuba.webContextName"));
        assertEquals("com/telsaria/cuba/views.xml", folder.core.getProperty("cuba.viewsConfig"), "back to the base value");
    }

    @Test
    void missingFilesReadOnlyModeAbsentModulesAndReloads() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        AppPropertiesFacade facade = folder.facade;
        assertTrue(folder.web.getFileNames().isEmpty(), "no web.xml");
        assertEquals("English|en", facade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"),
                "the facade's default");
        assertNull(facade.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.mainMessagePack"));

        folder.webXml("core", "classpath:com/demo/app.properties");
        Path file = folder.write(APP_PROPERTIES, "a = 1\nb = +\n");
        // load is called again because the loader read the folder when ProjectFolder was built,
        // before web.xml and the file existed.
        folder.core.load();
        assertEquals(List.of(), folder.core.getProperties("b"), "an additive value with nothing after the marker");

        folder.facade.setProperty(AppPropertiesFacade.Scope.DESKTOP, "a", "2", null);
        assertNull(folder.desktop.getProperty("a"), "the project has no desktop module");

        // Read-only mode is set on the config that all loaders share; the value still changes in
        // memory, only the disk write is skipped.
        folder.config.setReadOnlyMode(true);
        facade.setProperty(AppPropertiesFacade.Scope.CORE, "a", "3", null);
        assertEquals("3", folder.core.getProperty("a"));
        assertEquals("a = 1\nb = +\n", Files.readString(file), "read-only: the file is not written");

        Files.writeString(file, "a = 4\n");
        // The MODIFY event makes the core loader read its file again; b then reads null, so old
        // values are replaced rather than merged with the new text.
        folder.core.onFileChanged(new FileChangeEvent(file, FileChangeEvent.Type.MODIFY));
        assertEquals("4", folder.core.getProperty("a"), "a changed file is read again");
        assertNull(folder.core.getProperty("b"));
    }

    @Test
    void aChangedDesktopFileIsAnnouncedByTheLoader() {
        // Without a web module or web.xml, the desktop file path comes from the loader's own file
        // name.
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "desktop");
        Path file = folder.write("modules/desktop/src/" + folder.desktop.getFileName(), "a = 1\n");
        List<Object> sources = new ArrayList<>();
        // This subscriber records the source of each AppPropertiesSourceChangeEvent posted on the
        // project's event engine.
        folder.eventEngine.register(new Object() {
            @Subscribe
            public void onChange(AppPropertiesSourceChangeEvent event) {
                sources.add(event.getSource());
            }
        });
        folder.desktop.onFileChanged(new FileChangeEvent(file, FileChangeEvent.Type.MODIFY));
        assertEquals("1", folder.desktop.getProperty("a"));
        // Exactly one event is expected, and its source is the desktop loader itself.
        assertEquals(List.of(folder.desktop), sources);
    }
}
