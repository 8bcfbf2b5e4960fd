/*
 * Writes a module covering the project folder and one screen descriptor whose form sets
 * childrenCaptionAlignment to RIGHT and holds a label and a text field. The designer editor is
 * built directly on that descriptor, registered under root and notified of selection, and its
 * component is taken as the ScreenLayoutDesigner. The form tag is then found through PSI and
 * turned into a model, and the designer's mapper turns that model into the editable component the
 * assertions inspect. The test is skipped without a display.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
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
 * A form's childrenCaptionAlignment, a property GuiComponentProperties gives the form, read by the model mapper of
 * its descriptor's designer tab (the host has no browser to load the designer's page, which builds the whole
 * layout): the designer's Form takes the value, and the form is built to the end (its label and the text field
 * below it are in it, each in its own row).
 */
@Tag("ide")
@Tag("display")
class FormTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves against the project folder, creates missing parent folders and writes UTF-8,
     * replacing any file already there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theDesignerReadsTheFormsCaptionAlignment() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content root points from .idea/modules back to the project folder.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customer\">\n"
                + "    <layout>\n"
                + "        <form id=\"form\" childrenCaptionAlignment=\"RIGHT\">\n"
                + "            <label id=\"nameLabel\" value=\"Name\"/>\n"
                + "            <textField id=\"nameField\" property=\"name\"/>\n"
                + "        </form>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        VirtualFile descriptor = host.findFile("com/demo/web/customer-edit.xml");
        // Built directly rather than opened through FileEditorManager, so no editor manager
        // selects or disposes it.
        FileEditor editor = new ScreenDesignerEditor(host.getProject(), descriptor);
        // Registered under root so that tearDown's dispose of root disposes the editor too.
        Disposer.register(root, editor);
        // Called by hand, as the editor manager would call it when the editor is selected.
        editor.selectNotify();

        ComponentModelMapper mapper = ((ScreenLayoutDesigner) editor.getComponent()).getComponentModelMapper();
        // Walks from the root window tag to its first layout child and from there to that tag's
        // first form child.
        XmlTag formTag = ((XmlFile) PsiManager.getInstance(host.getProject()).findFile(descriptor)).getRootTag()
                .findFirstSubTag("layout").findFirstSubTag("form");
        // The tag becomes a model, and the model becomes the editable Form whose properties are
        // read below.
        Form form = (Form) mapper.createEditableComponent(mapper.createModel(formTag));
        assertEquals("RIGHT", form.getChildrenCaptionAlignment());
        // Two components: the label and the text field.
        assertEquals(2, form.getComponentCount());
        // The text field, second in the descriptor, sits at position (0, 1), below the label.
        assertEquals(TextField.class, form.getComponent(0, 1).getClass());
    }
}
