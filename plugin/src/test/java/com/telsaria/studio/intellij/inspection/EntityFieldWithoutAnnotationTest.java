/*
 * Writes the platform Entity interface, the JPA Entity, Table and Column annotations, and a
 * Customer entity with one mapped field, one static field and one plain field. It then opens the
 * folder with PluginHost. The test first keeps only this inspection's reports, then applies the
 * fix by its displayed name and checks the text that applyInspectionFix returns.
 */
package com.telsaria.studio.intellij.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared inspection of entity fields without a JPA annotation, run by the host over an entity of a
 * project folder: the plain field is reported, the mapped and static ones are not; its column fix maps it.
 */
@Tag("ide")
class EntityFieldWithoutAnnotationTest {
    @TempDir
    Path projectDir;

    /**
     * Root disposable for the host, released after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text under the project folder, creating parent directories first.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAPlainFieldOfAnEntityAndMapsItToAColumn() throws Exception {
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
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    protected static String prefix;\n\n"
                + "    protected String customerCode;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // Only this inspection's lines are kept, so reports from the other declared inspections on
        // the same file do not affect the assertion.
        List<String> problems = host.runInspections("com/demo/entity/Customer.java").stream()
                .filter(problem -> problem.contains(": EntityFieldWithoutAnnotation: ")).collect(Collectors.toList());
        assertEquals(List.of("com/demo/entity/Customer.java:14: EntityFieldWithoutAnnotation: "
                + "CUBA: Non persistence entity field description: customerCode"), problems);

        // Applies the fix named "Make field column: customerCode" and returns the file text after
        // the change.
        String text = host.applyInspectionFix("com/demo/entity/Customer.java", "Make field column: customerCode");
        // customerCode becomes CUSTOMER_CODE: split at the capital letter and upper-cased. The
        // pattern accepts either an imported or a fully qualified Column annotation, and optional
        // spaces around the equals sign.
        assertTrue(Pattern.compile("@(javax\\.persistence\\.)?Column\\(name ?= ?\"CUSTOMER_CODE\"\\)\\s+protected String customerCode;")
                .matcher(text).find(), text);
    }
}
