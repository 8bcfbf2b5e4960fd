/*
 * Tests that updating the core module's app properties file puts the base project's values ahead
 * of the project's own, drops entries that name files or message packs not on disk, and keeps
 * unrelated keys. Each test builds a ProjectFolder under the temp dir, then calls update() on an
 * updater wired from that folder's parts. The second test covers a project with no properties
 * file, which is left unwritten, and a project with no core module, which fails.
 */
package com.telsaria.studio.backend.pm.appprops;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class CoreAppPropertiesUpdaterTest {

    @TempDir
    Path dir;

    /**
     * Wires the updater from the folder's project, event engine, file processor, core and facade,
     * with null for the fourth argument.
     */
    CoreAppPropertiesUpdater updater(ProjectFolder folder) {
        return new CoreAppPropertiesUpdater(folder.project, folder.eventEngine, folder.fileProc, null, folder.core,
                folder.facade);
    }

    @Test
    void listPropertiesTakeTheBaseProjectsValuesThenTheProjectsOwn() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        // The base project supplies three core properties; only the spring config and message pack
        // also appear in the project's own file.
        folder.project.addOwnBaseProject(BaseProject.newBuilder().setName("cuba").setArtifactGroup("com.telsaria.cuba")
                .setCoreAppProperties(Map.of("cuba.springContextConfig", "com/telsaria/cuba/spring.xml",
                        "cuba.viewsConfig", "com/telsaria/cuba/views.xml",
                        "cuba.mainMessagePack", "com.telsaria.cuba.core")).build());
        // The second test never calls this and ends up with no properties file written, so this is
        // how update() finds com/demo/app.properties.
        folder.webXml("core", "classpath:com/demo/app.properties");
        // Only this spring file and the com.demo.core pack exist on disk, so com/gone/spring.xml,
        // com.gone and com/gone/persistence.xml count as missing.
        folder.write("modules/core/src/com/demo/spring.xml", "<beans/>");
        folder.write("modules/core/src/com/demo/core/messages.properties", "");
        // The spring line already lists the base file, the message pack line is additive ("+"),
        // and cuba.webContextName is a key the base project does not set.
        Path file = folder.write("modules/core/src/com/demo/app.properties",
                "cuba.springContextConfig = com/telsaria/cuba/spring.xml com/demo/spring.xml com/gone/spring.xml\n"
                        + "cuba.mainMessagePack = +com.demo.core com.gone\n"
                        + "cuba.persistenceConfig = com/gone/persistence.xml\n"
                        + "cuba.webContextName = demo\n");

        updater(folder).update();

        String saved = Files.readString(file);
        assertTrue(saved.contains("cuba.springContextConfig = com/telsaria/cuba/spring.xml com/demo/spring.xml\n"),
                "base first, own files kept once, missing ones dropped: " + saved);
        assertTrue(saved.contains("cuba.mainMessagePack = +com.demo.core\n"), "additive keeps only own packs: " + saved);
        assertTrue(saved.contains("cuba.viewsConfig = com/telsaria/cuba/views.xml\n"), saved);
        assertFalse(saved.contains("cuba.persistenceConfig"), "nothing left: removed: " + saved);
        assertTrue(saved.contains("cuba.webContextName = demo"), saved);
        // The "+" entry resolves to the base pack followed by the project's own:
        // "com.telsaria.cuba.core" then "com.demo.core".
        assertEquals("com.telsaria.cuba.core com.demo.core", folder.core.getProperty("cuba.mainMessagePack"),
                "the loader reads the updated file");
    }

    @Test
    void missingModuleOrFile() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        updater(folder).update();
        assertFalse(Files.exists(dir.resolve("modules/core/src")), "no app properties file: nothing written");

        // A separate subfolder keeps this project apart from the first one's files; its modules
        // are global, gui and web, with no core.
        ProjectFolder noCore = new ProjectFolder(dir.resolve("other"), "global", "gui", "web");
        assertThrows(IllegalStateException.class, () -> updater(noCore).update());
    }
}
