package com.telsaria.studio.intellij.ui.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer tab of a screen descriptor, from the file editor provider that plugin.xml declares (the host's file
 * editors do not consult declared providers, so the test asks it as the IDE would): selecting the tab builds the
 * designer for the descriptor, its tools (hierarchy, properties, palette) and the visual designer beside them.
 */
@Tag("ide")
@Tag("display")
class ScreenDesignerProviderTest {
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
    void selectingTheDesignerTabBuildsTheDesignerOfTheDescriptor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout>\n"
                + "        <button id=\"okBtn\" caption=\"OK\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        VirtualFile descriptor = host.findFile("com/demo/web/customer-browse.xml");

        ScreenDesignerProvider provider = new ScreenDesignerProvider();
        FileEditor editor = provider.createEditor(host.getProject(), descriptor);
        Disposer.register(root, editor);
        editor.selectNotify();

        ScreenLayoutDesigner designer = (ScreenLayoutDesigner) editor.getComponent();
        EditorTools tools = designer.getEditorTools();
        assertNotNull(tools, "no designer tools after the tab was selected");
        assertEquals(descriptor, tools.getScreen().getDescriptor().getVirtualFile());
        // the tab shows the visual designer (its page is loaded by the embedded browser, which the host lacks)
        assertSame(designer, designer.getVisualDesigner().getParent());
        assertNotNull(tools.getComponentPalette());
    }
}
