/*
 * Checks that RolePsi reads the screen ids of a Java role class from its ScreenAccess annotation.
 * The Role and ScreenAccess annotations and a role class naming two screen ids are written as
 * sources into a temporary project folder. A PluginHost is built over it, and the ids read from
 * the class are compared as a set.
 */
package com.telsaria.studio.backend.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A role class's screen permissions, read by RolePsi through the role parser that plugin.xml
 * declares on the cubaLanguageService extension point for Java classes.
 */
@Tag("ide")
class RolePsiTest {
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
    void readsTheScreenIdsOfAJavaRole() throws Exception {
        // The annotations exist only as sources in the project folder, so resolution of the role's
        // imports depends on them.
        write("com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\n"
                        + "public @interface Role {\n    String name();\n}\n");
        write("com/telsaria/cuba/security/app/role/annotation/ScreenAccess.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\n"
                        + "public @interface ScreenAccess {\n    String[] screenIds() default {};\n}\n");
        // screenIds holds two entries in an array initializer, demo_Customer.browse and
        // demo_Customer.edit.
        write("com/demo/core/role/SalesRole.java", "package com.demo.core.role;\n\n"
                + "import com.telsaria.cuba.security.app.role.annotation.Role;\n"
                + "import com.telsaria.cuba.security.app.role.annotation.ScreenAccess;\n\n"
                + "@Role(name = \"Sales\")\npublic class SalesRole {\n"
                + "    @ScreenAccess(screenIds = {\"demo_Customer.browse\", \"demo_Customer.edit\"})\n"
                + "    public Object screenPermissions() {\n        return null;\n    }\n}\n");
        // Built after the sources are written so the host finds the role class.
        PluginHost host = new PluginHost(projectDir, root);

        Set<String> screenIds = RolePsi.Companion.getScreenIds(host.findClass("com.demo.core.role.SalesRole"));

        // A set comparison, so the order the ids are read in does not matter.
        assertEquals(Set.of("demo_Customer.browse", "demo_Customer.edit"), screenIds);
    }
}
