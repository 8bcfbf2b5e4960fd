/*
 * Builds a small project on disk from text files, opens it in the plug-in host, then opens the
 * indexes tab on the Customer entity and checks the single row its table model holds. Every file
 * is written before PluginHost is created, so the project the host opens already holds them. The
 * editor is registered under the same disposable root that tearDown disposes, so the editor and
 * the host both go away after each test.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity's indexes tab (IndexesEditorProvider, declared in plugin.xml) opens on an entity class:
 * its table shows the indexes of the class's @Table annotation, read through the entity's PSI.
 */
@Tag("ide")
class IndexesEditorTest {
    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards; it serves as the
     * project root.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of everything the test must dispose: the host is built on it and the editor is
     * registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the root disposes its children too, so no project or editor survives into the
        // next test.
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text at a path relative to the project folder, creating any missing parent
     * folders first; Files.write overwrites an existing file, since it truncates by default.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theTabShowsTheIndexesOfTheEntity() throws Exception {
        // a module over the folder, the platform's version (read from its build script) and root entity
        // interface, and the JPA annotations (the host has no libraries)
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content URL goes two levels up from the .iml's folder (.idea/modules), which is the
        // project folder itself, so every source written below lies inside the module.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Index.java", "package javax.persistence;\n\npublic @interface Index {\n"
                + "    String name() default \"\";\n    String columnList();\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n"
                + "    String name() default \"\";\n    Index[] indexes() default {};\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // The entity has one index over NAME then EMAIL, so the table should show one row whose
        // attributes keep that order.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Index;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\", indexes = {\n"
                + "        @Index(name = \"IDX_DEMO_CUSTOMER_NAME\", columnList = \"NAME, EMAIL\")\n})\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    @Column(name = \"EMAIL\")\n    protected String email;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // The provider is called directly on the entity's virtual file; the cast further down
        // relies on it returning an IndexesEditor.
        FileEditor editor = new IndexesEditorProvider().createEditor(host.getProject(),
                host.findFile("com/demo/entity/Customer.java"));
        Disposer.register(root, editor);
        // Called as the platform calls it when the tab becomes visible; the table is read only
        // after this.
        editor.selectNotify();

        // the tab's table holds the entity's index with its columns, in the annotation's order
        IndexesTableModel model = ((IndexesEditor) editor).indexesTable.getModel();
        assertEquals(1, model.getRowCount());
        Index index = model.getData().get(0);
        assertEquals("IDX_DEMO_CUSTOMER_NAME", index.getName());
        // Copying into an ArrayList makes the comparison with List.of check elements and order,
        // whatever collection getAttributes returns.
        assertEquals(List.of("NAME", "EMAIL"), new ArrayList<>(index.getAttributes()));
        // An entry written as @Index is read as a plain index, not a constraint.
        assertFalse(index.isConstraint());
    }
}
