/*
 * Checks that the UiControllerSearch project service finds the classes carrying UiController. A
 * temporary folder gets the UiController annotation source, a controller annotated through an
 * import, and one annotated by its fully qualified name. A plain service class is added as well.
 * The qualified names passed to the processor are gathered into a sorted set and must be exactly
 * the two controllers.
 */
package com.telsaria.studio.backend.screen.indexing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service UiControllerSearch, declared in plugin.xml and created by the host
 * example for a project folder, finds the folder's screen controllers (the classes annotated with
 * UiController) from their PSI.
 */
@Tag("ide")
class UiControllerSearchTest {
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
    void findsTheScreenControllersOfTheProject() throws Exception {
        // the platform's annotation (the host has no libraries)
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        // Annotated via an import, so its source shows only the short name UiController.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n\n"
                + "@UiController(\"demo_Customer.browse\")\npublic class CustomerBrowse {\n}\n");
        // Annotated by fully qualified name without an import; both forms must be found.
        write("com/demo/web/CustomerEdit.java", "package com.demo.web;\n\n"
                + "@com.telsaria.cuba.gui.screen.UiController(\"demo_Customer.edit\")\npublic class CustomerEdit {\n}\n");
        // A class with no annotation, which must stay out of the result.
        write("com/demo/service/CustomerService.java", "package com.demo.service;\n\npublic class CustomerService {\n}\n");
        Project project = new PluginHost(projectDir, root).getProject();

        // A TreeSet drops any class reported twice and keeps names sorted, so neither duplicates
        // nor order affect the comparison.
        Set<String> controllers = new TreeSet<>();
        // Returning true lets processing continue through the whole scope.
        UiControllerSearch.getInstance(project).processUiControllers(GlobalSearchScope.allScope(project), psiClass -> {
            controllers.add(psiClass.getQualifiedName());
            return true;
        });

        assertEquals(Set.of("com.demo.web.CustomerBrowse", "com.demo.web.CustomerEdit"), controllers);
    }
}
