package com.telsaria.studio.intellij.ui.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A screen descriptor opened through the project's file editors gets, from the declared ScreenDesignerProvider, the
 * split editor: its XML text beside the designer preview. Without a licence (and the IDE's embedded browser) it shows
 * the text only; its preview, once selected, is the designer built from the descriptor, with its own tools.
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

    /** The designer's provider without its licence check: the test begins behind it. */
    static class LicensedScreenDesignerProvider extends ScreenDesignerProvider {
        @Override
        public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
            return file.getName().endsWith("-browse.xml");
        }
    }

    @Test
    void openingADescriptorGivesTheSplitEditorWithTheDesignerOfTheDescriptor() throws Exception {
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
        // the provider, which the host's file editors consult beside the declared one (that one refuses: no licence)
        ApplicationManager.getApplication().getExtensionArea().<FileEditorProvider>getExtensionPoint(FileEditorProviderManager.EP_NAME)
                .registerExtension(new LicensedScreenDesignerProvider(), root);
        VirtualFile descriptor = host.findFile("com/demo/web/customer-browse.xml");

        FileEditorManager editors = FileEditorManager.getInstance(host.getProject());
        SwingUtilities.invokeAndWait(() -> editors.openFile(descriptor, false));
        // the split editor takes the default text editor's place
        FileEditor[] opened = editors.getAllEditors(descriptor);
        assertEquals(1, opened.length);
        ScreenTextEditorWithPreview split = assertInstanceOf(ScreenTextEditorWithPreview.class, opened[0]);
        JComponent[] component = new JComponent[1];
        SwingUtilities.invokeAndWait(() -> component[0] = split.getComponent());
        ScreenLayoutDesigner designer = split.getPreviewEditor().getComponent();
        assertTrue(SwingUtilities.isDescendingFrom(designer, component[0]));
        assertTrue(SwingUtilities.isDescendingFrom(split.getTextEditor().getComponent(), component[0]));
        // no licence: the text only
        assertSame(ScreenTextEditorWithPreview.Layout.SHOW_EDITOR, split.getLayout());
        assertFalse(designer.isVisible());
        assertTrue(split.getTextEditor().getComponent().isVisible());

        SwingUtilities.invokeAndWait(split::selectNotifyForPreview);
        EditorTools tools = designer.getEditorTools();
        assertNotNull(tools, "the preview was not built");
        assertEquals(descriptor, tools.getScreen().getDescriptor().getVirtualFile());
        // the preview shows the visual designer (its page is loaded by the embedded browser, which the host lacks)
        assertSame(designer, designer.getVisualDesigner().getParent());
        assertNotNull(tools.getComponentHierarchy());
    }

    @Test
    void aDescriptorWithAttributesIsAScreenLayoutFile() throws Exception {
        write("com/demo/web/customer-edit.xml", "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customer\">\n"
                + "    <layout/>\n</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        assertTrue(ScreenDesignerProvider.isScreenLayoutFile(host.getProject(), host.findFile("com/demo/web/customer-edit.xml")));
    }
}
