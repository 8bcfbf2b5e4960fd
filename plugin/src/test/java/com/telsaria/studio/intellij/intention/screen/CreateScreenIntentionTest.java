/*
 * Checks that the screen wizard intention is offered or withheld according to what the Java file
 * declares. The test writes a few sources below one module's source folder in a temporary
 * directory and writes the project model. It opens the folder through the host, resolves each
 * source to its PSI file and asks the intention inside read actions. Everything the host opens
 * hangs off one Disposable, which tearDown disposes after each test.
 */
package com.telsaria.studio.intellij.intention.screen;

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
 * The declared intention that opens the screen wizard, on the classes of a project folder imported
 * by the host: it is offered in the file of a JPA entity, and not in the file of a plain class.
 */
@Tag("ide")
class CreateScreenIntentionTest {
    /**
     * Every written path and every host.findFile lookup carries this prefix, so a file written
     * here is found again under the same relative path.
     */
    private static final String SRC = "modules/global/src/";

    @TempDir
    Path projectDir;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own parent for what
     * the host opens.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates any missing folders first; Files.write with no options truncates, so writing the
     * same path twice keeps only the later text.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(SRC + path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void isOfferedInAnEntityFileOnly() throws Exception {
        // the platform's root entity interface and the JPA annotation (the platform library holds only its descriptor)
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // A stub of the JPA annotation, so the entity's annotation resolves against the project's
        // own sources.
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n    protected String name;\n}\n");
        // It has neither the annotation nor the interface, which makes it the negative case.
        write("com/demo/service/CustomerService.java", "package com.demo.service;\n\npublic class CustomerService {\n}\n");
        // The project model is written before open, so the opened project already has the module
        // and its source folder.
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        CreateScreenIntention intention = new CreateScreenIntention();

        // PSI may only be read inside a read action, hence ReadAction.compute around each lookup
        // and each isAvailable call.
        PsiFile entity = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/entity/Customer.java")));
        PsiFile service = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/service/CustomerService.java")));

        // The editor is null, so the answer can depend only on the project and the file.
        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), null, entity)));
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), null, service)));
    }
}
