package com.telsaria.studio.intellij.savedelete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The safe-delete processor that plugin.xml declares for entity classes takes the safe delete of an
 * entity (not of another class), and the host's safe delete removes the entity through it (its
 * registration tag and views go with it where the host finds the project's persistence and view
 * configs through app properties; the host has no Properties language, so none is found here).
 */
@Tag("ide")
class EntitySaveDeleteProcessorTest {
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

    /** The declared delegates that take the element, in plugin.xml's order. */
    private static List<Class<?>> delegatesFor(PsiElement element) {
        return SafeDeleteProcessorDelegate.EP_NAME.getExtensionList().stream()
                .filter(d -> d.handlesElement(element)).map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    void theEntityGoesThroughTheEntityProcessor() throws Exception {
        // the platform's root entity interface and the JPA annotation (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // a second class in the entity's file, so that deleting the entity leaves the file
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n}\n\nclass CustomerNames {\n}\n");
        write("com/demo/entity/Plain.java", "package com.demo.entity;\n\npublic class Plain {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of(EntitySaveDeleteProcessor.class), delegatesFor(host.findClass("com.demo.entity.Customer")));
        assertTrue(delegatesFor(host.findClass("com.demo.entity.Plain")).isEmpty());

        // the delete edits a copy of the file (the host's project files are read-only)
        PsiClass edited = host.findClassToEdit("com.demo.entity.Customer");
        PsiJavaFile file = (PsiJavaFile) edited.getContainingFile();
        SafeDeleteProcessor.createInstance(host.getProject(), null, new PsiElement[]{edited}, false, false, false).run();

        assertEquals(List.of("CustomerNames"), Arrays.stream(file.getClasses()).map(PsiClass::getName).collect(Collectors.toList()));
        assertFalse(file.getText().contains("demo_Customer"));
    }
}
