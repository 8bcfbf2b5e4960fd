package com.telsaria.studio.intellij.codeinsight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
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
 * The quick fixes that plugin.xml's unresolved-reference provider offers on a type that an entity of a
 * parsed CUBA project names but no class defines: create an entity or an enumeration of that name.
 */
@Tag("ide")
class CubaDefaultQuickFixProviderTest {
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

    private void module(StringBuilder modules, String name, String content, String source) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"false\" />\n")
                + "    </content>\n  </component>\n</module>\n");
    }

    @Test
    void offersEntityAndEnumCreationOnAnUnknownTypeOfAnEntity() throws Exception {
        StringBuilder modules = new StringBuilder();
        module(modules, "app-global", "modules/global", null);
        module(modules, "app-global_main", "modules/global/src", "");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/global/src/javax/persistence/Entity.java",
                "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        String customer = "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected Address address;\n}\n";
        write("modules/global/src/com/demo/entity/Customer.java", customer);
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // the project's data as the Gradle import leaves it for a CUBA project
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", PlatformVersion.LAST_KNOWN_VERSION,
                PlatformVersion.LAST_KNOWN_VERSION, List.of(), List.of(), null));

        assertEquals(List.of("Create entity: Address", "Create enum: Address"), host.quickFixes("modules/global/src/com/demo/entity/Customer.java",
                customer.indexOf("Address address")));
    }
}
