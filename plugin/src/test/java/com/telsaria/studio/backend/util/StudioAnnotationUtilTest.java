/*
 * Checks that StudioAnnotationUtil.Companion.getInstance picks the Java implementation for a Java
 * class, and that this implementation reads the class's annotations. Before each test, minimal
 * Entity and Table annotation sources and a Customer entity using them are written into a temp
 * folder, and PluginHost opens it. The opening is tied to a Disposable that is released after each
 * test. The assertions cover an attribute set explicitly, a declared default, an attribute the
 * annotation does not declare, and presence checks by one name or by any of several names.
 */
package com.telsaria.studio.backend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The annotation helper that plugin.xml declares for Java on the cubaLanguageService extension point
 * reads the annotations of a Java entity of the opened project.
 */
@Tag("ide")
class StudioAnnotationUtilTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private PluginHost host;

    @BeforeEach
    void openProject() throws Exception {
        // the project's JPA annotations, so that the entity's annotations resolve
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // Table declares schema with an empty default but has no catalog member, so the test can
        // tell a defaulted attribute apart from an undeclared one.
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n"
                + "    String name() default \"\";\n    String schema() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\nimport javax.persistence.*;\n\n"
                + "@Entity(name = \"demo_Customer\")\n@Table(name = \"DEMO_CUSTOMER\")\npublic class Customer {\n}\n");
        host = new PluginHost(projectDir, root);
    }

    /**
     * Resolves the path against the temp project folder, creates any missing parent folders, and
     * writes the text as UTF-8, replacing a file already there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void readsTheStringAttributesOfAJavaEntity() {
        PsiClass customer = host.findClass("com.demo.entity.Customer");
        // The implementation is chosen from the element passed in; for this Java class the test
        // expects JavaStudioAnnotationUtil.
        StudioAnnotationUtil util = StudioAnnotationUtil.Companion.getInstance(customer);

        assertInstanceOf(JavaStudioAnnotationUtil.class, util);
        assertEquals("DEMO_CUSTOMER", util.getStringAttributeValue(customer, "javax.persistence.Table", "name"));
        assertEquals("demo_Customer", util.getStringAttributeValue(customer, "javax.persistence.Entity", "name"));
        // Customer's @Table sets no schema, so the declared default, an empty string, is expected
        // rather than null.
        assertEquals("", util.getStringAttributeValue(customer, "javax.persistence.Table", "schema"));
        // Table declares no catalog member at all, so null is expected.
        assertNull(util.getStringAttributeValue(customer, "javax.persistence.Table", "catalog"));
        // True once any one of the names is present: Entity matches here although MappedSuperclass
        // does not.
        assertTrue(util.hasOneOfAnnotations(customer, "javax.persistence.MappedSuperclass", "javax.persistence.Entity"));
        assertFalse(util.hasAnnotation(customer, "javax.persistence.MappedSuperclass"));
    }
}
