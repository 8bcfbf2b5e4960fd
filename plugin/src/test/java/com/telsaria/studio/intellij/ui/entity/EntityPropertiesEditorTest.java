/*
 * Writes a project folder covered entirely by one IDE module, with a build script giving the
 * platform version, the platform's Entity interface, stub javax.persistence annotations and a
 * Customer entity with two @Column fields. The plugin host opens it,
 * EntityPropertiesEditorProvider creates the editor for Customer.java, and selectNotify is sent on
 * the event thread. Because the table fills later, the test polls it on the event thread and then
 * expects the attribute names name and email in declaration order.
 */
package com.telsaria.studio.intellij.ui.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity's designer tab (EntityPropertiesEditorProvider, declared in plugin.xml) opens on an entity class:
 * once selected, it reads the entity's model from its PSI and lists the entity's attributes in its table.
 */
@Tag("ide")
class EntityPropertiesEditorTest {
    /**
     * Each test gets its own temporary project folder.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable for the host and the editor, disposed after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the parent also disposes the editor registered on it below.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // Missing parent folders are created first, so a package path such as
        // com/demo/entity/Customer.java can be written in one call.
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theTabListsTheAttributesOfTheEntity() throws Exception {
        // a module over the folder, the platform's version (read from its build script) and root entity
        // interface, and the JPA annotations (the host has no libraries)
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content url $MODULE_DIR$/../.. leads from .idea/modules back to the project folder,
        // so the module covers every source written below.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // The platform version 7.2.5 is given as ext.cubaVersion inside the buildscript block.
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // The JPA annotations are written as source stubs because Customer uses Entity, Table and
        // Column.
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // Customer implements the platform Entity interface and declares its fields in the order
        // name, then email; the expected table lists field names, not the column names NAME and
        // EMAIL.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    @Column(name = \"EMAIL\")\n    protected String email;\n}\n");
        // The host is created only after every file is written, so it opens the finished folder.
        PluginHost host = new PluginHost(projectDir, root);

        FileEditor editor = new EntityPropertiesEditorProvider().createEditor(host.getProject(),
                host.findFile("com/demo/entity/Customer.java"));
        // Registering the editor on root ties its disposal to tearDown.
        Disposer.register(root, editor);
        // invokeAndWait returns only after selectNotify has run on the event thread, so the
        // polling below starts after the tab was selected.
        SwingUtilities.invokeAndWait(editor::selectNotify);

        // the model is read in the background and the table filled on the event thread
        JTable table = (JTable) editor.getPreferredFocusedComponent();
        // The list is filled only inside invokeAndWait, on the event thread that also fills the
        // table.
        List<Object> names = new ArrayList<>();
        // Up to 100 rounds of 100 ms give about ten seconds; the loop stops at the first round
        // that reads any rows, so a half-filled table would fail the assertion.
        for (int i = 0; i < 100 && names.isEmpty(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (int row = 0; row < table.getRowCount(); row++) {
                    names.add(table.getValueAt(row, 0));
                }
            });
        }
        // Column 0 holds the attribute name, and rows follow the order in which the fields are
        // declared.
        assertEquals(List.of("name", "email"), names);
    }
}
