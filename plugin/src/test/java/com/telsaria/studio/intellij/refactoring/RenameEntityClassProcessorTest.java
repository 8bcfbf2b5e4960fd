package com.telsaria.studio.intellij.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rename processor that plugin.xml declares for entity classes takes the host's rename of an
 * entity (not of another class) and renames it (the entity's message keys go with it where the host
 * has a Properties language; the host example has none, so none is found here).
 */
@Tag("ide")
class RenameEntityClassProcessorTest {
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
    void theEntityRenameGoesThroughTheEntityProcessor() throws Exception {
        // the platform's root entity interface and the JPA annotation (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n}\n");
        write("com/demo/entity/Plain.java", "package com.demo.entity;\n\npublic class Plain {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        PsiClass customer = host.findClass("com.demo.entity.Customer");

        // the host's rename takes the processor that plugin.xml declares for entities, not for other classes
        assertTrue(RenamePsiElementProcessor.forElement(customer) instanceof RenameEntityClassProcessor);
        assertFalse(RenamePsiElementProcessor.forElement(host.findClass("com.demo.entity.Plain")) instanceof RenameEntityClassProcessor);

        // the rename edits a copy of the class (the host's project files are read-only)
        PsiClass edited = host.findClassToEdit("com.demo.entity.Customer");
        new RenameProcessor(host.getProject(), edited, "Client").run();

        assertEquals("Client", edited.getName());
        assertEquals("demo_Customer", MetadataUtil.getEntityName(edited));
    }

    @Test
    void aTableNameGivenByAConstantIsTheConstantsValue() throws Exception {
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Table(name = Customer.TABLE)\n"
                + "public class Customer {\n    static final String TABLE = \"DEMO_CUSTOMER\";\n}\n");
        PsiClass customer = new PluginHost(projectDir, root).findClass("com.demo.entity.Customer");

        assertEquals("DEMO_CUSTOMER", MetadataUtil.getAnnotationAttribute(customer, "javax.persistence.Table", "name"));
    }
}
