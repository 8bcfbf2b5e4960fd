/*
 * Writes a small CUBA project into a fresh temporary folder, opens it through the import helper
 * with a host tied to one disposable, and asks the host for the quick fixes at one offset of an
 * entity's source. The expected list is compared in order, so both the fix texts and their
 * sequence are checked.
 */
package com.telsaria.studio.intellij.codeinsight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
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
 * The quick fixes that plugin.xml's unresolved-reference provider offers on a type that an entity of an
 * imported CUBA project names but no class defines: create an entity or an enumeration of that name.
 */
@Tag("ide")
class CubaDefaultQuickFixProviderTest {
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to the host; the tear-down disposes it after the test, and with it
     * whatever is registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        // Missing folders are created first, since Files.write fails when the parent folder does
        // not exist; an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void offersEntityAndEnumCreationOnAnUnknownTypeOfAnEntity() throws Exception {
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/global/src/javax/persistence/Entity.java",
                "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        String customer = "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected Address address;\n}\n";
        write("modules/global/src/com/demo/entity/Customer.java", customer);
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        assertEquals(List.of("Create entity: Address", "Create enum: Address"), host.quickFixes("modules/global/src/com/demo/entity/Customer.java",
                customer.indexOf("Address address")));
    }
}
