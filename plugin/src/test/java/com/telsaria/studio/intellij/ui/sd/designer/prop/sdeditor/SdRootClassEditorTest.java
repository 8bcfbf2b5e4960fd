/*
 * Opens a screen designer on a temporary project holding one controller class and a screen XML
 * whose root window names that class. It then asks the project's property editors for the cell
 * editor of the root window class property and clicks the button of the field it returns. The test
 * passes when a new dialog appears whose first text field shows the simple name CustomerBrowse,
 * after which the dialog is cancelled. The lookup and click run on the event thread through
 * invokeAndWait, while the dialog is awaited from the test thread. The root disposable owns the
 * host and the editor and is disposed after each test.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyEditors;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's property table edits the screen's controller class in a field whose button opens the
 * screen's controller class in the rename refactoring.
 */
@Tag("ide")
@Tag("display")
class SdRootClassEditorTest {
    /**
     * JUnit creates a fresh directory for each test, and it serves as the project root for the
     * host.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of everything the test registers; disposing it in tearDown releases the host and the
     * designer editor together.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text at a path relative to the project root, creating missing parent
     * directories first; an existing file is overwritten.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theControllerFieldsButtonRenamesTheControllerClass() throws Exception {
        // The test is skipped, not failed, when there is no display, because the designer and the
        // dialog need one.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\npublic class CustomerBrowse {\n}\n");
        // The window's class attribute links the screen to the controller written above, and that
        // link is what the field's button acts on.
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\"\n"
                + "        class=\"com.demo.web.CustomerBrowse\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        FileEditor editor = new ScreenDesignerEditor(host.getProject(),
                host.findFile("com/demo/web/customer-browse.xml"));
        Disposer.register(root, editor);
        // The editor is selected before its component is read, as when its tab is shown.
        editor.selectNotify();
        ScreenLayoutDesigner designer = (ScreenLayoutDesigner) editor.getComponent();
        EditorTools tools = designer.getEditorTools();
        // The item wraps the root window class property of the designer's root component, which is
        // the row the property table shows for the controller.
        SdPropertyItem item = new SdPropertyItem(NoGuiComponentProperties.ROOT_WINDOW_CLASS, tools.getRootComponent(),
                tools, designer);

        // Windows already open are recorded so that shownDialog can pick out the one the click
        // opens.
        List<Window> before = List.of(Window.getWindows());
        AtomicReference<RootClassEditField> field = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The editor is asked for its component at row 0, column 1 with isSelected true, as a
            // table's value column would ask, and the cast requires a RootClassEditField.
            field.set((RootClassEditField) SdPropertyEditors.getInstance(host.getProject()).getCellEditor(item, 1)
                    .getTableCellEditorComponent(new JTable(), item, true, 0, 1));
            field.get().getButton().doClick();
        });
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no rename dialog shown");
        AtomicReference<String> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The first JTextField in the dialog is taken as the name field; its text is read
            // before Cancel is pressed, so nothing is renamed.
            shown.set(find(dialog.getContentPane(), JTextField.class, null).getText());
            find(dialog.getRootPane(), AbstractButton.class, "Cancel").doClick();
        });

        // The expected value is the simple name, not the qualified name that the XML's class
        // attribute holds.
        assertEquals("CustomerBrowse", shown.get());
    }
}
