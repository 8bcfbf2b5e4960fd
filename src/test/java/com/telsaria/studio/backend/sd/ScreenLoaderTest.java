/*
 * Registers two gui screens that share the controller CommonBrowse, removes one through
 * ScreenLoader.onScreenRemove, and checks the files. The removed screen's descriptor is deleted,
 * but the controller source stays because the other screen still names the same controller class.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A removed screen's files: its descriptor goes, its controller stays while another screen names it.
 */
class ScreenLoaderTest {

    @TempDir
    Path dir;

    @Test
    void controllerNamedByAnotherScreenIsKept() {
        ProjectFolder folder = new ProjectFolder(dir, "global", "gui", "web");
        Path controller = folder.write("modules/gui/src/com/demo/gui/CommonBrowse.java", "public class CommonBrowse {}");
        Path xml = folder.write("modules/gui/src/com/demo/gui/a-browse.xml", "<window/>");
        // The loader gets the project, event engine and file processor; every other collaborator
        // is null.
        ScreenLoader loader = new ScreenLoader(folder.project, null, folder.eventEngine, folder.fileProc,
                null, null, null, null, null);
        Screen removed = screen(folder, "demo$A.browse", "com/demo/gui/a-browse.xml");
        // Only the removed screen has controller source set; the other screen shares the
        // controller name but not the source.
        removed.setController("public class CommonBrowse {}");
        // No b-browse.xml is written; this screen matters only because it names the same
        // controller.
        screen(folder, "demo$B.browse", "com/demo/gui/b-browse.xml"); // its controller source not loaded

        loader.onScreenRemove(new ScreenRemoveEvent(removed, this));

        assertFalse(Files.exists(xml));
        assertTrue(Files.exists(controller), "the other screen still uses the controller");
    }

    /**
     * Gives each screen the gui module and the controller name com.demo.gui.CommonBrowse, and adds
     * it to the project so the loader can see it.
     */
    private static Screen screen(ProjectFolder folder, String id, String reference) {
        Screen screen = new Screen();
        screen.setId(id);
        screen.setReference(reference);
        screen.setModule(folder.project.getModule(Module.Gui.class));
        screen.setControllerName("com.demo.gui.CommonBrowse");
        folder.project.addScreen(screen);
        return screen;
    }
}
