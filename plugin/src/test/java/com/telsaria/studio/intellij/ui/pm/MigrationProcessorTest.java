package com.telsaria.studio.intellij.ui.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.ImportedProject;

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
 * The project service that migrates a project when its platform version changes, declared in plugin.xml
 * and created by the host: a change within the same major.minor needs no migration and goes on at once;
 * an upgrade of a project without the modulePrefix variable first asks to migrate the module prefix, and
 * when that is not confirmed (no display here, so the dialog answers Cancel) nothing goes on and
 * build.gradle stays as it was.
 */
@Tag("ide")
class MigrationProcessorTest {
    private static final String BUILD_GRADLE = "buildscript {\n    ext.cubaVersion = '7.1.3'\n}\n"
            + "def globalModule = project(':app-global')\n\n"
            + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n\n"
            + "cuba {\n    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n\n"
            + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private static BaseProjectsGroup group(String version) {
        return new BaseProjectsGroup("platform", version, version, List.of(), List.of(), null);
    }

    @Test
    void goesOnWithinTheMinorVersionAndStopsAnUnconfirmedUpgrade() throws Exception {
        Files.write(projectDir.resolve("build.gradle"), BUILD_GRADLE.getBytes(StandardCharsets.UTF_8));
        // the module prefix in the older form, with no modulePrefix variable
        Files.write(projectDir.resolve("settings.gradle"), ("rootProject.name = 'demo'\ninclude(':app-global')\n"
                + "project(':app-global').projectDir = new File(settingsDir, 'modules/global')\n").getBytes(StandardCharsets.UTF_8));
        ImportedProject.write(projectDir, "global");
        Project project = ImportedProject.open(projectDir, root).getProject();
        List<String> calls = new ArrayList<>();

        MigrationProcessor processor = MigrationProcessor.getInstance(project);
        processor.migrate(group("7.1.5"), () -> calls.add("success"), error -> calls.add("failure: " + error));
        assertEquals(List.of("success"), calls);

        processor.migrate(group("7.2.0"), () -> calls.add("success"), error -> calls.add("failure: " + error));
        assertEquals(List.of("success"), calls);
        assertEquals(BUILD_GRADLE, new String(Files.readAllBytes(projectDir.resolve("build.gradle")), StandardCharsets.UTF_8));
    }
}
