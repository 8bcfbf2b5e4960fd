/*
 * Checks the entity-field safe-delete processor in three cases, over a plugin host built on a
 * temporary directory of sources. Each test first writes minimal declarations of the platform's
 * entity interface and the annotations the entity source needs, then an entity class, and only
 * then builds the host. The first two tests run the host's safe delete on an editable copy of the
 * entity's file and read the file text back. The first covers an entity with two indexes, and the
 * second an entity whose only index is written without braces. The third asks the processor
 * directly about a meta-property method.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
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
 * The safe-delete processor that plugin.xml declares for entity attributes takes the safe delete of an
 * entity's persistent field (not of a plain class's field), and the host's safe delete removes the field
 * with the entity's @Table index over its column; the index over another column stays. (An index over
 * more columns, whose column list the delete rewrites, is left out: the host's copy of the file is
 * stub-based PSI, which the rewrite invalidates.)
 */
@Tag("ide")
class EntityFieldSafeDeleteProcessorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the path against the project directory, creates its parent directories and writes
     * the text as UTF-8. Callers pass package-shaped paths, so each source sits under the
     * directory its package names.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The platform's root entity interface and the JPA annotations (the host has no libraries). */
    private void writeEntityAndJpaAnnotations() throws Exception {
        // Customer implements this interface, and Plain does not.
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Each annotation declares only the members the entity source uses.
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // columnList has no default, so every @Index below must name its columns.
        write("javax/persistence/Index.java", "package javax.persistence;\n\npublic @interface Index {\n"
                + "    String name() default \"\";\n    String columnList();\n    boolean unique() default false;\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n"
                + "    String name() default \"\";\n    Index[] indexes() default {};\n}\n");
    }

    @Test
    void theFieldGoesWithItsIndexColumns() throws Exception {
        writeEntityAndJpaAnnotations();
        // Two one-column indexes, CODE and NAME, match the fields through their @Column names.
        // Deleting name should drop IDX_CUSTOMER_NAME and keep IDX_CUSTOMER_CODE.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.*;\n\n"
                + "@Table(name = \"DEMO_CUSTOMER\", indexes = {\n"
                + "        @Index(name = \"IDX_CUSTOMER_CODE\", columnList = \"CODE\"),\n"
                + "        @Index(name = \"IDX_CUSTOMER_NAME\", columnList = \"NAME\")})\n"
                + "@Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    @Column(name = \"CODE\")\n    protected String code;\n}\n");
        // Plain also has a field called name, so the refusal checked below depends on the class
        // not being an entity, not on the field's name.
        write("com/demo/Plain.java", "package com.demo;\n\npublic class Plain {\n    protected String name;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // This passes only if a registered delegate is an EntityFieldSafeDeleteProcessor and takes
        // the entity's field, which shows that plugin.xml declares it.
        assertTrue(SafeDeleteProcessorDelegate.EP_NAME.getExtensionList().stream().anyMatch(d ->
                d instanceof EntityFieldSafeDeleteProcessor && d.handlesElement(host.findClass("com.demo.entity.Customer").findFieldByName("name", false))));
        // A directly built processor is enough here, since only its answer for a non-entity field
        // is checked.
        assertFalse(new EntityFieldSafeDeleteProcessor().handlesElement(host.findClass("com.demo.Plain").findFieldByName("name", false)));

        // the delete edits a copy of the file (the host's project files are read-only)
        PsiClass customer = host.findClassToEdit("com.demo.entity.Customer");
        // The file is kept so the class can be reread from it after the delete.
        PsiJavaFile file = (PsiJavaFile) customer.getContainingFile();
        PsiField name = customer.findFieldByName("name", false);
        // Runs the full safe delete on the field, with no callback and all three boolean flags
        // off.
        SafeDeleteProcessor.createInstance(host.getProject(), null, new PsiElement[]{name}, false, false, false).run();

        // The class is fetched again from the file, because the delete has changed the tree.
        customer = file.getClasses()[0];
        String text = file.getText();
        // Each assertion passes the file text as its message, so a failure shows what the delete
        // left.
        assertNull(customer.findFieldByName("name", false), text);
        assertTrue(text.contains("@Index(name = \"IDX_CUSTOMER_CODE\", columnList = \"CODE\")"), text);
        assertFalse(text.contains("IDX_CUSTOMER_NAME\""), text);
        // Only code is left.
        assertEquals(1, customer.getFields().length);
    }

    @Test
    void theOnlyIndexGivenWithoutBracesGoesWithItsAttribute() throws Exception {
        writeEntityAndJpaAnnotations();
        // Here indexes is a single @Index without braces, and its one column is NAME, so deleting
        // name removes the only index.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.*;\n\n"
                + "@Table(name = \"DEMO_CUSTOMER\", indexes = @Index(name = \"IDX_CUSTOMER_NAME\", columnList = \"NAME\"))\n"
                + "@Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    @Column(name = \"CODE\")\n    protected String code;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        PsiClass customer = host.findClassToEdit("com.demo.entity.Customer");
        PsiJavaFile file = (PsiJavaFile) customer.getContainingFile();
        PsiField name = customer.findFieldByName("name", false);
        // The same delete as in the first test, on the name field.
        SafeDeleteProcessor.createInstance(host.getProject(), null, new PsiElement[]{name}, false, false, false).run();

        // the attribute whose only value was the deleted index goes too, so the source still compiles
        String text = file.getText();
        // The annotation itself stays, with its table name.
        assertTrue(text.contains("@Table(name = \"DEMO_CUSTOMER\""), text);
        // Neither the attribute name nor any part of the index remains.
        assertFalse(text.contains("indexes"), text);
        // code is the only field left.
        assertEquals(1, file.getClasses()[0].getFields().length);
    }

    @Test
    void anEntityMethodHasNoAccessorsToAdd() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // This test writes no Column, Table or Index annotations, only the meta-property
        // annotation the method carries.
        write("com/telsaria/chile/core/annotations/MetaProperty.java",
                "package com.telsaria.chile.core.annotations;\n\npublic @interface MetaProperty {\n}\n");
        // getCaption carries @MetaProperty and reads the name field. The class has no matching
        // setter.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n\n"
                + "    @com.telsaria.chile.core.annotations.MetaProperty\n"
                + "    public String getCaption() {\n        return name;\n    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // the processor takes the entity's meta-property method, and asks for no accessors of it
        PsiMethod caption = host.findClass("com.demo.entity.Customer").findMethodsByName("getCaption", false)[0];
        EntityFieldSafeDeleteProcessor processor = new EntityFieldSafeDeleteProcessor();
        // The processor takes a method as well as a field, provided the method belongs to an
        // entity.
        assertTrue(processor.handlesElement(caption));
        // With the method as the only element to delete, the processor adds nothing to delete
        // along with it.
        assertTrue(processor.getAdditionalElementsToDelete(caption, List.of(caption), false).isEmpty());
    }
}
