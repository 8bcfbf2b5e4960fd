/*
 * Builds a project folder with global and core modules and points core's web.xml at an
 * app.properties whose cuba.ftsConfig names fts.xml. It adds Customer and Order to the project
 * model and loads the search configuration with FtsConfigLoader. The file is then rewritten and a
 * MODIFY FileChangeEvent is posted on the folder's event engine. The assertion made right after
 * post expects the reload to be finished by the time post returns.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The full-text search file (cuba.ftsConfig of the core module) changed outside the studio is read
 * again into the core module's search configuration.
 */
class ReloadConfigTaskTest {

    @TempDir
    Path dir;

    @Test
    void searchFileChangedOutsideIsRead() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core");
        folder.webXml("core", "classpath:com/demo/app.properties");
        folder.write("modules/core/src/com/demo/app.properties", "cuba.ftsConfig = +com/demo/fts.xml\n");
        Path file = folder.write("modules/core/src/com/demo/fts.xml", fts("<entity class=\"com.demo.entity.Customer\"/>"));
        // Both entities are in the project model before loading, so each entity element in either
        // version of fts.xml names an entity the project has.
        for (String name : new String[]{"Customer", "Order"}) {
            Entity entity = new Entity();
            entity.setPackageName("com.demo.entity");
            entity.setClassName(name);
            folder.project.getEntities().add(entity);
        }
        FtsConfigLoader loader = new FtsConfigLoader(folder.project, folder.eventEngine, folder.core,
                new FtsXmlParser(folder.project), folder.fileProc, null);
        Module.Core core = folder.project.getModule(Module.Core.class);
        loader.load();
        assertEquals(1, core.getFtsConfig().getItems().size());

        // The second file lists both entities, so the item count should go from 1 to 2 only if the
        // file is read again.
        Files.writeString(file, fts("<entity class=\"com.demo.entity.Customer\"/><entity class=\"com.demo.entity.Order\"/>"));
        // The path is resolved with toRealPath before it is posted, so the event names the file in
        // its canonical form.
        folder.eventEngine.post(new FileChangeEvent(file.toRealPath(), FileChangeEvent.Type.MODIFY));
        assertEquals(2, core.getFtsConfig().getItems().size(), "the changed file is read again");
    }

    /**
     * Wraps the given entity elements in the fts-config root and its entities element, with the
     * schema namespace, so each call gives a complete document.
     */
    private static String fts(String entities) {
        return "<fts-config xmlns=\"http://schemas.telsaria.com/cuba/fts.xsd\"><entities>" + entities + "</entities></fts-config>";
    }
}
