/*
 * Writes a controller class and its screen descriptor into a temporary project folder, then starts
 * the plugin host on that folder. It runs the switch action on the descriptor and checks that the
 * editor manager then holds exactly the controller's file open. The root disposable is handed to
 * the host, and tearDown disposes it after each test.
 */
package com.telsaria.studio.intellij.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that switches from a screen descriptor (an .xml file, read as XML PSI) to its
 * controller, run by the host on a project folder: it opens the class that the root tag's class
 * attribute names.
 */
@Tag("ide")
class SwitchBetweenXmlAndControllerActionTest {
    @TempDir
    Path projectDir;

    /**
     * Parent disposable that the host is built under; anything registered beneath it is released
     * when it is disposed.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Runs after every test, so whatever was registered under root for this test does not
        // outlive it.
        Disposer.dispose(root);
    }

    /**
     * The path is resolved against the temporary project folder, and missing parent folders are
     * created first. The text is written as UTF-8, replacing any file already there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void opensTheControllerOfAScreenDescriptor() throws Exception {
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\npublic class CustomerBrowse {\n}\n");
        // The descriptor has an XML declaration and a comment before the root tag, and a
        // single-quoted caption holding an entity reference. The class attribute comes second, so
        // its value has to be read as an XML attribute of the root tag.
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!-- the customers' list -->\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\"\n"
                + "        caption='Customers &amp; orders' class=\"com.demo.web.CustomerBrowse\">\n"
                + "    <layout>\n"
                + "        <label value=\"Name\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        // The action is run on the descriptor's path relative to the project folder, and its run
        // must report true.
        assertTrue(host.runAction("SwitchBetweenXmlAndControllerAction", "com/demo/web/customer-browse.xml", -1));

        // Gathers only the names of every open file. The comparison with a one-element list fails
        // if the descriptor or any other file is open as well.
        List<String> opened = Arrays.stream(FileEditorManager.getInstance(host.getProject()).getOpenFiles())
                .map(VirtualFile::getName).collect(Collectors.toList());
        assertEquals(List.of("CustomerBrowse.java"), opened);
    }
}
