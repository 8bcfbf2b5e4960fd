/*
 * Registers one screen by controller class in a web screens file, sends a ScreenChangeEvent for it
 * to RegisteredScreensLoader, then parses the file again to check the rewritten entry. The event
 * is created before setMultipleOpen, and collectChanges is called after it, so the multipleOpen
 * change falls between the two.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A screen based on a controller class keeps its reference in the "class" attribute when its entry
 * in the screens file is rewritten.
 */
class RegisteredScreensLoaderTest {

    @TempDir
    Path dir;

    @Test
    void classBasedScreenStaysClassBased() {
        ProjectFolder folder = new ProjectFolder(dir, "global", "web");
        Path file = folder.write("modules/web/src/com/demo/web-screens.xml",
                "<screen-config><screen id=\"demo$Legacy\" class=\"com.demo.web.LegacyScreen\"/></screen-config>");
        Module web = folder.project.getModule(Module.Web.class);
        // The web module gets a ScreenConfig parsed from the file, which holds the entry the
        // loader rewrites.
        web.setScreenConfig(new ScreenConfig(file, "com/demo/web-screens.xml", StudioXml.parse(file)));
        // Only the project, event engine, file processor and the web and desktop parts are wired;
        // the remaining collaborators are null.
        RegisteredScreensLoader loader = new RegisteredScreensLoader(folder.project, folder.eventEngine,
                folder.fileProc, folder.web, folder.desktop, null, null, null);
        Screen screen = new Screen();
        screen.setId("demo$Legacy");
        screen.setReference("com.demo.web.LegacyScreen");
        // The reference is a controller class name rather than a descriptor path, so this screen
        // is not template-based.
        screen.setBasedOnTemplate(false);
        screen.setModule(web);

        ScreenChangeEvent event = new ScreenChangeEvent(screen, this);
        screen.setMultipleOpen(true);
        event.collectChanges();
        loader.onScreenChange(event);

        // Parsing the file again checks what was saved to disk, not the in-memory document.
        Element entry = (Element) StudioXml.parse(file).getElementsByTagName("screen").item(0);
        assertEquals("com.demo.web.LegacyScreen", entry.getAttribute("class"));
        assertEquals("", entry.getAttribute("template"), "the class name was written as the template");
        assertEquals("true", entry.getAttribute("multipleOpen"));
    }
}
