package com.telsaria.studio.intellij.ui.entity.indexes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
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
 * The entity designer's indexes table: its model, built over the indexes and unique constraints
 * that the plug-in reads from an entity's @Table annotation in a project folder, shows one row per
 * index with the unique, constraint and name columns.
 */
@Tag("ide")
class EntityIndexesTableTest {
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
    void showsTheIndexesOfTheEntity() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Index.java", "package javax.persistence;\n\npublic @interface Index {\n"
                + "    String name() default \"\";\n    String columnList();\n}\n");
        write("javax/persistence/UniqueConstraint.java", "package javax.persistence;\n\npublic @interface UniqueConstraint {\n"
                + "    String name() default \"\";\n    String[] columnNames();\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n"
                + "    String name() default \"\";\n    Index[] indexes() default {};\n"
                + "    UniqueConstraint[] uniqueConstraints() default {};\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Index;\nimport javax.persistence.Table;\nimport javax.persistence.UniqueConstraint;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\", indexes = {@Index(name = \"IDX_DEMO_CUSTOMER_NAME\", columnList = \"NAME\")},\n"
                + "        uniqueConstraints = {@UniqueConstraint(name = \"IDX_DEMO_CUSTOMER_UNQ_EMAIL\", columnNames = {\"EMAIL\"})})\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n\n    protected String email;\n}\n");
        Project project = new PluginHost(projectDir, root).getProject();
        Entity customer = StudioProject.getInstance(project).getEntity("com.demo.entity.Customer");

        IndexesTableModel model = new IndexesTableModel(customer.getIndexesWithUniqueConstraints());

        assertEquals(3, model.getColumnCount());
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            rows.add(model.getValueAt(row, 0) + " " + model.getValueAt(row, 1) + " " + model.getValueAt(row, 2));
        }
        assertEquals(List.of("false false IDX_DEMO_CUSTOMER_NAME", "true true IDX_DEMO_CUSTOMER_UNQ_EMAIL"), rows);
    }
}
