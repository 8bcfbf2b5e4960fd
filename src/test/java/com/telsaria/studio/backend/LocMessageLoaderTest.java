/*
 * Each test calls setUp to build a project with global, core, gui and web modules and a
 * LocMessageLoader over it; core's web.xml points at an app.properties listing English and
 * Russian. Message packs live under the gui module's src folder. The tests write message files,
 * then save and load LocMessage values through the loader and check both the files it writes and
 * the values it returns. Loaded messages keep their own values apart from ancestor values, which
 * come from included or earlier packs.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The messages editor's read and write of message packs, with the locales taken from the project's
 * app properties.
 */
class LocMessageLoaderTest {

    /**
     * Source folder of the gui module's com.demo package; each pack is a subfolder, so
     * com.demo.base lives in SRC + "base/".
     */
    static final String SRC = "modules/gui/src/com/demo/";

    @TempDir
    Path dir;

    ProjectFolder folder;
    LocMessageLoader loader;
    Module gui;

    /**
     * This is not a JUnit lifecycle method; every test calls it first, so each test gets a fresh
     * folder and loader.
     */
    void setUp() {
        folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        folder.webXml("core", "classpath:com/demo/app.properties");
        folder.write("modules/core/src/com/demo/app.properties", "cuba.availableLocales = English|en;Русский|ru\n");
        // The loader shares a MessagesCache built on the same event engine.
        loader = new LocMessageLoader(folder.project, folder.facade, new MessagesCache(folder.project, folder.eventEngine));
        gui = folder.project.getModule(Module.Gui.class);
    }

    /**
     * Builds a message with a default-locale value and a ru value; passing null leaves that
     * locale's value null.
     */
    static LocMessage message(String key, String en, String ru) {
        LocMessage message = new LocMessage(key);
        message.getValues().put(LocMessage.DEF_LOC, en);
        message.getValues().put("ru", ru);
        return message;
    }

    @Test
    void extendingScreenSavesToItsOwnPackIncludingTheAncestors() throws Exception {
        setUp();
        folder.write(SRC + "base/messages.properties", "caption = Customers\nnewBtn = New\n");
        folder.write(SRC + "base/messages_ru.properties", "caption = Клиенты\n");
        Screen base = new Screen();
        base.setModule(gui);
        base.setMessagesPack("com.demo.base");
        Screen ext = new Screen();
        ext.setModule(gui);
        ext.setReference("com/demo/ext/ext-customer-browse.xml");
        ext.setMessagesPack("com.demo.base");
        ext.setAncestorScreen(base);

        // ext's pack is com.demo.base, the same as its ancestor's, so the save moves it to the
        // pack of its own package and writes there with an include of the ancestor's pack.
        loader.saveMessage(ext, message("caption", "My customers", "Мои клиенты"));

        assertEquals("com.demo.ext", ext.getMessagesPack(), "the pack of the screen's own package");
        String en = Files.readString(dir.resolve(SRC + "ext/messages.properties"));
        String ru = Files.readString(dir.resolve(SRC + "ext/messages_ru.properties"));
        assertTrue(en.contains("@include = com.demo.base") && en.contains("caption = My customers"), en);
        assertTrue(ru.contains("@include = com.demo.base") && ru.contains("caption = Мои клиенты"), "UTF-8 text: " + ru);

        TreeMap<String, LocMessage> messages = loader.loadMessages(ext);
        // Both of caption's own values come from the ext pack.
        assertEquals(Map.of(LocMessage.DEF_LOC, "My customers", "ru", "Мои клиенты"), messages.get("caption").getValues());
        LocMessage newBtn = messages.get("newBtn");
        assertEquals("New", newBtn.getValues().get(LocMessage.DEF_LOC), "taken from the included pack");
        // newBtn exists only in the base pack, so it appears both as a value and as an ancestor
        // value.
        assertEquals("New", newBtn.getAncestorValues().get(LocMessage.DEF_LOC));

        // the inherited value is not copied; a changed one is written; a null value removes the key
        loader.saveMessages(gui, "com.demo.ext", List.of(newBtn, message("caption", "Mine", null)));
        en = Files.readString(dir.resolve(SRC + "ext/messages.properties"));
        assertFalse(en.contains("newBtn"), en);
        assertTrue(en.contains("caption = Mine"), en);
        LocMessage caption = loader.loadMessages(gui, "com.demo.ext").get("caption");
        // Once ru is removed from ext, caption's ru ancestor value is the base pack's.
        assertEquals("Клиенты", caption.getAncestorValues().get("ru"), "the removed own value falls back to the included one");
    }

    @Test
    void includeCyclesEmptyPacksAndEscapedText() throws Exception {
        setUp();
        folder.write(SRC + "a/messages.properties", "@include = com.demo.b\na = A\n");
        folder.write(SRC + "b/messages.properties", "@include = com.demo.a\nb = B\n");
        TreeMap<String, LocMessage> cyclic = loader.loadMessages(gui, "com.demo.a");
        // a includes b and b includes a; loading still ends and yields b's key.
        assertEquals("B", cyclic.get("b").getValues().get(LocMessage.DEF_LOC), "an include cycle stops");

        loader.saveMessage(gui, "com.demo.none", message("k", null, null));
        assertFalse(Files.exists(dir.resolve(SRC + "none")), "all values null: no pack is created");

        // The key holds = and the value has a leading blank, a newline, a backslash and a
        // non-ASCII letter; the file must escape all of them so they load back unchanged.
        LocMessage odd = message("key with=sign", " leading blank\nsecond line \\ Ü", null);
        loader.saveMessage(gui, "com.demo.odd", odd);
        assertEquals(odd.getValues().get(LocMessage.DEF_LOC),
                loader.loadMessages(gui, "com.demo.odd").get("key with=sign").getValues().get(LocMessage.DEF_LOC));

        loader.removeMessage(gui, "com.demo.odd", "key with=sign");
        // Removing the only key deletes the pack's file instead of leaving it empty.
        assertFalse(Files.exists(dir.resolve(SRC + "odd/messages.properties")), "the last key removed: no empty files");

        // The first entry, English, has no |code part, so only Russian|ru yields a locale.
        assertEquals(Map.of("ru", "Russian"), LocMessageLoader.parseAvailableLocales("English;Russian|ru", true),
                "a bad first entry gives no default");
    }

    @Test
    void mainMessagesComeFromTheWebModulesMainPacksLastFirst() {
        setUp();
        folder.webXml("web", "classpath:com/demo/web-app.properties");
        folder.write("modules/web/src/com/demo/web-app.properties", "cuba.mainMessagePack = com.demo.web com.demo.gui\n");
        folder.write(SRC + "web/messages.properties", "menu = Menu\n");
        folder.write(SRC + "web/messages_ru.properties", "menu = Меню\n");
        folder.write(SRC + "gui/messages.properties", "menu = Main menu\n");

        // The main pack list is com.demo.web com.demo.gui, and the gui module's main pack is the
        // last one.
        assertEquals("com.demo.gui", loader.getMainMessagePack(gui), "the gui module takes the web module's packs");
        LocMessage deep = loader.loadMainMessageDeep(gui, "menu", false);
        // The default value, Main menu, comes from the last pack; ru comes from the earlier web
        // pack because gui has no ru file.
        assertEquals(Map.of(LocMessage.DEF_LOC, "Main menu", "ru", "Меню"), deep.getValues(), "ru from the earlier pack");
        assertEquals(Map.of("ru", "Меню"), deep.getAncestorValues());
        // With true, the first pack that has a default value wins, giving web's Menu.
        assertEquals("Menu", loader.loadMainMessageDeep(gui, "menu", true).getValues().get(LocMessage.DEF_LOC),
                "the first pack with a default value");
        // No pack has the key absent, so the result is null.
        assertNull(loader.loadMainMessageDeep(gui, "absent", false));
        assertNull(loader.loadMainMessage(null, "menu"));
    }

    @Test
    void includeDirectiveIsNoMessage() {
        setUp();
        folder.write(SRC + "a/messages.properties", "@include = com.demo.b\na = A\n");
        folder.write(SRC + "b/messages.properties", "b = B\n");
        // The @include line is not a key; b comes through the include and sorts after a.
        assertEquals(List.of("a", "b"), List.copyOf(loader.loadMessages(gui, "com.demo.a").keySet()));
    }

    @Test
    void deepLoadLeavesTheLastPacksMessageAsLoaded() {
        setUp();
        folder.webXml("web", "classpath:com/demo/web-app.properties");
        folder.write("modules/web/src/com/demo/web-app.properties", "cuba.mainMessagePack = com.demo.web com.demo.gui\n");
        folder.write(SRC + "web/messages_ru.properties", "menu = Меню\n");
        folder.write(SRC + "gui/messages.properties", "menu = Main menu\n");
        loader.loadMainMessageDeep(gui, "menu", false);
        // The deep load does not add the web pack's ru value to the message loaded from the gui
        // pack.
        assertEquals(Map.of(LocMessage.DEF_LOC, "Main menu"), loader.loadMessages(gui, "com.demo.gui").get("menu").getValues());
    }

    @Test
    void addIncludeAddsAPackWhoseNameStartsAnIncludedOne() throws Exception {
        setUp();
        folder.write(SRC + "ext/messages.properties", "@include = com.demo.base2\n");
        Screen ext = new Screen();
        ext.setModule(gui);
        ext.setMessagesPack("com.demo.ext");
        loader.addInclude(ext, "com.demo.base", null);
        String en = Files.readString(dir.resolve(SRC + "ext/messages.properties"));
        // com.demo.base is a prefix of the included com.demo.base2, yet it is still appended after
        // it, separated by a comma.
        assertTrue(en.contains("@include = com.demo.base2, com.demo.base"), en);
    }
}
