/*
 * Checks that the add-name-pattern intention is decided by the whole file rather than by caret
 * position. The test writes the persistence and NamePattern annotation types as sources, one
 * entity without the annotation and one with it, and opens the imported project through the host.
 * It then calls isAvailable on each file inside a read action.
 */
package com.telsaria.studio.intellij.intention;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intention that adds a @NamePattern to an entity, in a project folder imported by the host: it is
 * offered in an entity without one, and not in an entity that has one already.
 */
@Tag("ide")
class AddNamePatternTest {
    /**
     * Prefix shared by write and the host lookup; keep both paths in step.
     */
    private static final String SRC = "modules/global/src/";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposes root, under which this test opened its host.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(SRC + path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void isOfferedInAnEntityWithoutANamePatternOnly() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // NamePattern is written as source with a required value, so Customer's annotation
        // resolves within the project.
        write("com/telsaria/chile/core/annotations/NamePattern.java",
                "package com.telsaria.chile.core.annotations;\n\npublic @interface NamePattern {\n    String value();\n}\n");
        write("com/demo/entity/Order.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Order\")\n"
                + "public class Order implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    private String number;\n}\n");
        // Customer imports NamePattern and carries a pattern, which is the case where the
        // intention must stay hidden.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import com.telsaria.chile.core.annotations.NamePattern;\n\n"
                + "@NamePattern(\"%s|name\")\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    private String name;\n}\n");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        AddNamePattern intention = new AddNamePattern();

        // Both lookups run in read actions, since the platform requires one for PSI access.
        PsiFile order = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/entity/Order.java")));
        PsiFile customer = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/entity/Customer.java")));

        // The editor argument is null, so availability here depends only on the file: Order has no
        // NamePattern and is offered, Customer has one and is not.
        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), null, order)));
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), null, customer)));
    }
}
