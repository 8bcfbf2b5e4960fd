/*
 * Writes a one-module project with two descriptors: a base holding a label, and an extending one
 * holding a text field and its own caption. It runs the action on the extending descriptor through
 * the host and inspects what it opened. Exactly one file must be open afterwards. Its text must
 * hold both components' ids and the extending caption, but no extends attribute.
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that shows a screen descriptor merged with the base screen it extends, run by
 * the host on a project folder (one IDE module): it opens one file whose text holds the base screen's
 * components and the descriptor's own.
 */
@Tag("ide")
class ShowProcessedXmlActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void opensTheDescriptorMergedWithItsBaseScreen() throws Exception {
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The module's content root is two folders above .idea/modules, which is the project
        // folder, so both descriptors lie inside the module.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/demo/web/base-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Base\">\n"
                + "    <layout>\n"
                + "        <label id=\"baseLabel\" value=\"From the base\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        // Both descriptors set a caption, Base and Customer, so the check on caption="Customer"
        // shows which one the merged text carries.
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customer\"\n"
                + "        extends=\"com/demo/web/base-edit.xml\">\n"
                + "    <layout>\n"
                + "        <textField id=\"nameField\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        assertTrue(host.runAction("ShowProcessedXmlAction", "com/demo/web/customer-edit.xml", -1));

        // The test itself opens no file, so the single open file is counted as the action's.
        VirtualFile[] opened = FileEditorManager.getInstance(host.getProject()).getOpenFiles();
        assertEquals(1, opened.length);
        // The file is read from its stored bytes as UTF-8 rather than from an editor; the full
        // text is the failure message.
        String text = new String(opened[0].contentsToByteArray(), StandardCharsets.UTF_8);
        assertTrue(text.contains("baseLabel") && text.contains("nameField") && text.contains("caption=\"Customer\"")
                && !text.contains("extends="), text);
    }
}
