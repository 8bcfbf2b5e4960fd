/*
 * Checks that the RoleSearch project service walks only classes carrying the Role annotation. A
 * temporary folder gets the Role annotation source, and one role annotated through an import. A
 * second role is annotated by its fully qualified name, and one plain class has no annotation. The
 * names handed to the walk's processor are collected, sorted and compared.
 */
package com.telsaria.studio.backend.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service RoleSearch, created by the host example from plugin.xml, walks the
 * role classes of a project folder: the classes annotated with the platform's Role annotation.
 */
@Tag("ide")
class RoleSearchTest {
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
    void walksTheClassesAnnotatedWithRole() throws Exception {
        // The annotation itself is written as a source so both roles' annotations resolve to it.
        write("com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\n"
                        + "public @interface Role {\n    String name();\n}\n");
        // Annotated through an import, so the short name Role appears in the source.
        write("com/demo/core/role/SalesRole.java", "package com.demo.core.role;\n\n"
                + "import com.telsaria.cuba.security.app.role.annotation.Role;\n\n"
                + "@Role(name = \"Sales\")\npublic class SalesRole {\n}\n");
        // Annotated with the fully qualified name and no import, so the walk must match both
        // spellings.
        write("com/demo/core/role/AuditorRole.java", "package com.demo.core.role;\n\n"
                + "@com.telsaria.cuba.security.app.role.annotation.Role(name = \"Auditor\")\npublic class AuditorRole {\n}\n");
        // No annotation, so this class must not reach the processor.
        write("com/demo/core/CustomerService.java", "package com.demo.core;\n\npublic class CustomerService {\n}\n");
        Project project = new PluginHost(projectDir, root).getProject();

        List<String> roles = new ArrayList<>();
        // The processor returns true each time so the walk goes on to every role in the scope.
        RoleSearch.getInstance(project).walkRoleClasses(GlobalSearchScope.allScope(project), (PsiClass role) -> {
            roles.add(role.getQualifiedName());
            return true;
        });

        // Sorted because the order of the walk is not part of what is checked.
        roles.sort(null);
        assertEquals(List.of("com.demo.core.role.AuditorRole", "com.demo.core.role.SalesRole"), roles);
    }
}
