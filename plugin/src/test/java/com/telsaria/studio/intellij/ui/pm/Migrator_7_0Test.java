package com.telsaria.studio.intellij.ui.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared 7.0 migrator (CUBA.migrator) on a project's build script, as the host parses it: a 6.10 script's
 * left-shift task becomes a doLast one, provided dependencies become compileOnly ones, the idea plug-in and the
 * wrapper task go, and the global module's dependencies get the JAXB ones for Java versions other than 8; a
 * script that has none of these stays as it was.
 */
@Tag("ide")
class Migrator_7_0Test {
    private static final String IMPORTED = "buildscript {\n    ext.cubaVersion = '6.10.5'\n}\n\n"
            + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n\n"
            + "cuba {\n    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n\n"
            + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** The migrated script, after what the import reads: the cuba block, the platform (6.10.5) and its repository. */
    private String migrate(String buildGradle) throws Exception {
        Files.write(projectDir.resolve("build.gradle"), (IMPORTED + buildGradle).getBytes(StandardCharsets.UTF_8));
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        Migrator migrator = Arrays.stream(Migrator.CUBA_MIGRATOR.getExtensions())
                .filter(m -> "7.0".equals(m.getTargetVersion())).findFirst().orElseThrow();

        assertNull(migrator.migrate(project, "7.0.0", Map.of()));
        String migrated = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(host.findFile("build.gradle")).getText());
        assertTrue(migrated.startsWith(IMPORTED), migrated);
        return migrated.substring(IMPORTED.length());
    }

    @Test
    void migratesA610BuildScriptAndLeavesA7OneAsItIs() throws Exception {
        String migrated = migrate("configure(globalModule) {\n    dependencies {\n        provided(servletApi)\n    }\n}\n\n"
                + "configure(coreModule) {\n    apply(plugin: 'idea')\n    task hello(dependsOn: assemble) << {\n        println 'hello'\n    }\n}\n\n"
                + "task wrapper(type: Wrapper) {\n    gradleVersion = '4.3.1'\n}\n");
        assertEquals("configure(globalModule) {\n    dependencies {\n        compileOnly(servletApi)\n"
                + "    if (!JavaVersion.current().isJava8()) {\n   runtime('javax.xml.bind:jaxb-api:2.3.1')\n"
                + "   runtime('org.glassfish.jaxb:jaxb-runtime:2.3.1')\n}}\n}\n\n"
                + "configure(coreModule) {\n    task hello(dependsOn: assemble) {\n    doLast {\n        println 'hello'\n    }\n}\n}\n\n",
                migrated);

        String current = "configure(coreModule) {\n    dependencies {\n        compileOnly(servletApi)\n    }\n}\n";
        assertEquals(current, migrate(current));
    }
}
