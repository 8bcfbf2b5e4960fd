/*
 * Writes an entity class together with its own copies of the platform's root entity interface and
 * the Entity, Table and Column annotations. It opens the folder through PluginHost and reads the
 * class through StudioProject.getEntity. The test checks the entity name from @Entity, the table
 * from @Table, and the attributes with their columns in declaration order.
 */
package com.telsaria.studio.backend.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project component StudioProject, created by the host example from plugin.xml with
 * its project services, reads an entity of a project folder from the class's PSI: its name, table
 * and attributes.
 */
@Tag("ide")
class StudioProjectEntityTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates parent folders under the temporary folder and writes the text as UTF-8, replacing
     * any existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsTheEntityModelFromTheClass() throws Exception {
        // the platform's root entity interface and the JPA annotations (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Each annotation declares only name(), which is the one member the entity class sets.
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // Entity is written fully qualified both as the annotation and as the implemented
        // interface, so neither simple name is imported. KIND is a static constant with no
        // @Column, and the expected attributes leave it out.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    public static final String KIND = \"customer\";\n\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    @Column(name = \"EMAIL\")\n    protected String email;\n}\n");
        Project project = new PluginHost(projectDir, root).getProject();

        // This Entity is the model type of this package, not the annotation or the interface
        // written above.
        Entity customer = StudioProject.getInstance(project).getEntity("com.demo.entity.Customer");

        assertEquals("demo_Customer", customer.getName());
        assertEquals("DEMO_CUSTOMER", customer.getTable());
        List<String> attributes = customer.getAttributes().stream()
                .map(a -> a.getName() + ":" + a.getColumn()).collect(Collectors.toList());
        // Only the two @Column fields, in declaration order, each paired with its column name.
        assertEquals(List.of("name:NAME", "email:EMAIL"), attributes);
    }
}
