package com.telsaria.studio.intellij.ui.entity.attr;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.AppComponentResolver;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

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
 * form's hidden fields, such as mappedBy, do not hold it open), the tab lists the new attribute after
 * the entity's own, and the tab writes it into the entity class. The project is one as the Gradle import
 * leaves it: the platform's global module a project library whose app component gives the base entities
 * (the entity's parent and the default embeddable entity that the tab looks up).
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
        write("javax/persistence/MappedSuperclass.java", "package javax.persistence;\n\npublic @interface MappedSuperclass {\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer extends com.telsaria.cuba.core.entity.StandardEntity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n}\n");
        // the platform's global module as the Gradle import leaves it: a project library of its jar, which holds
        // its app component descriptor and base entities
        write(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"jar://$PROJECT_DIR$/lib/cuba-global-7.2.5.jar!/\" />\n    </CLASSES>\n  </library>\n</component>\n");
        Files.createDirectories(projectDir.resolve("lib"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(projectDir.resolve("lib/cuba-global-7.2.5.jar")))) {
            Map<String, String> entries = new LinkedHashMap<>();
            entries.put("META-INF/cuba-app-component.xml", "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                    + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
            entries.put("com/telsaria/cuba/core/entity/StandardEntity.java", "package com.telsaria.cuba.core.entity;\n\n"
                    + "@javax.persistence.MappedSuperclass\npublic abstract class StandardEntity implements Entity {\n}\n");
            entries.put("com/telsaria/cuba/core/entity/EmbeddableEntity.java", "package com.telsaria.cuba.core.entity;\n\n"
                    + "@javax.persistence.MappedSuperclass\npublic abstract class EmbeddableEntity implements Entity {\n}\n");
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }
        }
        PluginHost host = new PluginHost(projectDir, root);
        // what the Gradle import of the project then does: the app components of its dependencies resolved
        assertTrue(AppComponentResolver.getInstance(host.getProject()).resolveAppComponents(StudioProject.getInstance(host.getProject()),
                List.of(new AppComponentResolver.AppComponentDependency("com.telsaria.cuba", "cuba-global", "7.2.5"))));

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
        // the tab's commit (queued on the event thread) writes the attribute into the class: its field with
        // its column after the entity's own field, then its getter and setter (each its own PSI change: the text is read once both stand)
        PsiFile file = PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/entity/Customer.java"));
        String text = "";
        for (int i = 0; i < 100 && !(text.contains("getPhone") && text.contains("setPhone")); i++) {
            Thread.sleep(100);
            text = ReadAction.compute(file::getText);
        }
        int field = text.indexOf("@Column(name = \"PHONE\")");
        assertTrue(text.indexOf("protected String name;") < field && field < text.indexOf("String phone;"), text);
        assertTrue(text.indexOf("String phone;") < text.indexOf("String getPhone() { return phone; }"), text);
        assertTrue(text.contains("void setPhone(java.lang.String phone) { this.phone = phone; }"), text);
    }
}
