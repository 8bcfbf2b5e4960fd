package com.telsaria.studio.intellij.ui.entity.attr;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.entity.EntityPropertiesEditorProvider;
import com.telsaria.studio.intellij.ui.entity.SGroupCombo;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity's designer tab (EntityPropertiesEditorProvider, declared in plugin.xml) opens its attribute
 * dialog from the attribute table's Add button: a name and a type are entered, OK closes the dialog (the
 * form's hidden fields, such as mappedBy, do not hold it open), and the tab lists the new attribute after
 * the entity's own.
 */
@Tag("ide")
@Tag("display")
class CreateAttributeWindowTest {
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

    private List<Object> names(JTable table) throws Exception {
        List<Object> names = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                names.add(table.getValueAt(row, 0));
            }
        });
        return names;
    }

    @Test
    void theAttributeEnteredInTheDialogIsAddedToTheTab() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        FileEditor editor = new EntityPropertiesEditorProvider().createEditor(host.getProject(),
                host.findFile("com/demo/entity/Customer.java"));
        Disposer.register(root, editor);
        SwingUtilities.invokeAndWait(editor::selectNotify);
        JTable table = (JTable) editor.getPreferredFocusedComponent();
        for (int i = 0; i < 100 && names(table).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("name"), names(table));

        // the tab's Add button shows the modal dialog, so it is clicked later on the event thread
        List<Window> before = List.of(Window.getWindows());
        AbstractButton add = find(editor.getComponent(), AbstractButton.class, "Add");
        assertNotNull(add, "no Add button on the tab");
        SwingUtilities.invokeLater(add::doClick);
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("phone");
            FormTypeComboBox<?> types = find(dialog.getContentPane(), FormTypeComboBox.class, null);
            for (int i = 0; i < types.getItemCount(); i++) {
                SGroupCombo.ListItem<?> item = types.getItemAt(i);
                if (item.getValue() == Datatypes.BasicDatatype.String) {
                    types.setSelectedIndex(i);
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());

        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dialog.isShowing(), "the dialog stayed open");
        assertEquals(List.of("name", "phone"), names(table));
    }
}
