/*
 * Sets up the same on-disk project as IndexesEditorTest, but with a single-column index, then
 * opens the indexes tab on Customer. It adds a second index through the table, gives it the EMAIL
 * column and writes the entity back. The result is read from the file's PSI text, and both the old
 * and the new @Index must appear in it. The new index's name is whatever createNewIndex assigned,
 * so the assertion reads it from the row instead of fixing it.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An index added in the entity's indexes tab is written back into the Java entity's @Table annotation
 * (IndexesEditor.writeEntity through EntityWriter, whose Java writer is EntityParser). The editor is
 * created directly, as IndexesEditorTest does: IndexesEditorProvider.accept needs a licence.
 */
@Tag("ide")
class IndexesEditorWriteEntityTest {
    /**
     * A fresh project folder for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * The host and the editor are both disposed through this root.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposes the editor and the host so that nothing is carried into the next test.
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text below the project folder, creating parent folders first and overwriting
     * any existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void anAddedIndexIsWrittenIntoTheEntityClass() throws Exception {
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content root resolves to the project folder, so every source written below is part
        // of the module.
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
        // The class starts with one index on NAME alone, which keeps a second index on EMAIL
        // distinguishable from it.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Index;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\", indexes = {\n"
                + "        @Index(name = \"IDX_DEMO_CUSTOMER_NAME\", columnList = \"NAME\")\n})\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    @Column(name = \"EMAIL\")\n    protected String email;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        VirtualFile file = host.findFile("com/demo/entity/Customer.java");

        // the tab's add button, then the new row's attribute chosen (as its attribute selection saves it)
        IndexesEditor editor = (IndexesEditor) new IndexesEditorProvider().createEditor(host.getProject(), file);
        Disposer.register(root, editor);
        editor.selectNotify();
        // The test relies on createNewIndex leaving the new row selected, which
        // getSelectedRowValueNN then returns.
        editor.indexesTable.createNewIndex();
        Index added = editor.indexesTable.getSelectedRowValueNN();
        // The attribute is set on the model object directly, as the row's attribute selection
        // would set it; no table cell is edited.
        added.setAttributes(List.of("EMAIL"));
        // Writes every index in the table into the class's @Table annotation.
        editor.writeEntity();

        // the entity class's @Table holds the new index beside the one it had
        String text = PsiManager.getInstance(host.getProject()).findFile(file).getText();
        // The whole text is passed as the failure message, so a mismatch shows the class as it was
        // written.
        assertTrue(text.contains("@Index(name = \"IDX_DEMO_CUSTOMER_NAME\", columnList = \"NAME\")"), text);
        // The exact formatting is checked: name first, then columnList, with a single space on
        // each side of '='.
        assertTrue(text.contains("@Index(name = \"" + added.getName() + "\", columnList = \"EMAIL\")"), text);
    }
}
