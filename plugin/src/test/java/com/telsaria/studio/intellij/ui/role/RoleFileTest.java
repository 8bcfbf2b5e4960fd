/*
 * Writes stub sources for the role base class and the Role annotation, one annotated subclass, and
 * one plain class, then asks findRoleClass for each file. The host is opened on the folder
 * directly with no import, so the stub sources are what makes the names resolve.
 */
package com.telsaria.studio.intellij.ui.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The role editors open a file through findRoleClass: its one class when that is a role (an
 * AnnotatedRoleDefinition with @Role), nothing for another class.
 */
@Tag("ide")
class RoleFileTest {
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
    void roleFileGivesItsRoleClass() throws Exception {
        // Minimal stubs, so that the superclass and annotation of SalesRole resolve by qualified
        // name.
        write("com/telsaria/cuba/security/app/role/AnnotatedRoleDefinition.java",
                "package com.telsaria.cuba.security.app.role;\n\npublic abstract class AnnotatedRoleDefinition {\n}\n");
        write("com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\npublic @interface Role {\n    String name();\n}\n");
        // The role uses fully qualified names with no imports, so resolution does not depend on
        // import handling.
        write("com/demo/security/SalesRole.java", "package com.demo.security;\n\n"
                + "@com.telsaria.cuba.security.app.role.annotation.Role(name = \"sales\")\n"
                + "public class SalesRole extends com.telsaria.cuba.security.app.role.AnnotatedRoleDefinition {\n}\n");
        // Neither annotated nor extending the base class, so it is the negative case.
        write("com/demo/security/Helper.java", "package com.demo.security;\n\npublic class Helper {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // Compares qualified names and not instances, since findRoleClass returns the class that
        // PSI resolves.
        assertEquals("com.demo.security.SalesRole", RoleEditorsUtilsKt.findRoleClass(
                host.findFile("com/demo/security/SalesRole.java"), host.getProject()).getQualifiedName());
        // A file whose class is not a role gives null and not an exception.
        assertNull(RoleEditorsUtilsKt.findRoleClass(host.findFile("com/demo/security/Helper.java"), host.getProject()));
    }
}
