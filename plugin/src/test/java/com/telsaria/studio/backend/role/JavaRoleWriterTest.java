/*
 * Checks the path by which the role editor saves a role. Annotation sources for Role and
 * ScreenAccess and a role class SalesRole with one screen id are written into a temporary project
 * folder. A PluginHost is then built over that folder. A RoleModel copied from the class's RolePsi
 * gets a second screen id and is committed through the class's RoleWriter. Reading the screen ids
 * back from the PSI must give both.
 */
package com.telsaria.studio.backend.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A role edited as the role editor commits it: the role writer that plugin.xml declares for Java
 * classes writes the model's screen permissions back into the role class.
 */
@Tag("ide")
class JavaRoleWriterTest {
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
    void writesTheScreenIdsOfTheModelIntoTheRoleClass() throws Exception {
        // The annotation types are written as sources so the role class's imports resolve inside
        // the host.
        write("com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\n"
                        + "public @interface Role {\n    String name();\n}\n");
        write("com/telsaria/cuba/security/app/role/annotation/ScreenAccess.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\n"
                        + "public @interface ScreenAccess {\n    String[] screenIds() default {};\n}\n");
        // The role starts with the single screen id demo_Customer.browse on its screenPermissions
        // method.
        write("com/demo/core/role/SalesRole.java", "package com.demo.core.role;\n\n"
                + "import com.telsaria.cuba.security.app.role.annotation.Role;\n"
                + "import com.telsaria.cuba.security.app.role.annotation.ScreenAccess;\n\n"
                + "@Role(name = \"Sales\")\npublic class SalesRole {\n"
                + "    @ScreenAccess(screenIds = {\"demo_Customer.browse\"})\n"
                + "    public Object screenPermissions() {\n        return null;\n    }\n}\n");
        // The host is created after all sources are on disk, so it sees the three files.
        PluginHost host = new PluginHost(projectDir, root);
        PsiClass role = host.findClass("com.demo.core.role.SalesRole");
        // The model is a copy, so changing its screen ids does not touch the PSI until the commit.
        RoleModel model = RoleModel.Companion.copyOf(RolePsi.Companion.getInstance(role));
        model.setScreenIds(Set.of("demo_Customer.browse", "demo_Order.browse"));

        // invokeAndWait runs the commit on the Swing event thread and blocks until it finishes, so
        // the assertion sees the written class.
        SwingUtilities.invokeAndWait(() -> RoleWriter.Companion.getInstance(role).commitRoleToPsi(model, role));

        // Reading back through RolePsi rather than the model proves the ids reached the class
        // source.
        assertEquals(Set.of("demo_Customer.browse", "demo_Order.browse"),
                RolePsi.Companion.getScreenIds(role));
    }
}
