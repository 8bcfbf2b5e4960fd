package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An entity's source changed outside the studio is read again (EntityLoader follows the watch
 * engine's file events); a deleted source takes the entity out of the project.
 */
class FileChangeTaskTest {

    @Test
    void entityFollowsItsSourceFile(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        p.entityLoader.start(); // subscribed to the file events, as the project's beans start it
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        assertNull(entity.getAttribute("email"));
        Path file = p.project.getModule(Module.Global.class).getReferencePath(entity.getReference());

        Files.writeString(file, EntityLoaderTest.CUSTOMER.replace("    protected String notAnAttribute;",
                "    @Column(name = \"EMAIL\")\n    protected String email;\n\n    protected String notAnAttribute;"));
        p.eventEngine.post(new FileChangeEvent(file, FileChangeEvent.Type.MODIFY));
        assertNotNull(entity.getAttribute("email"), "the changed source is read again");

        Files.delete(file);
        p.eventEngine.post(new FileChangeEvent(file, FileChangeEvent.Type.DELETE));
        assertFalse(p.project.getEntities().contains(entity), "the entity leaves the project");
    }
}
