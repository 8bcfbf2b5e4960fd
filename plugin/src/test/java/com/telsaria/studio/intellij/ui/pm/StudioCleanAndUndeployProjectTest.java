package com.telsaria.studio.intellij.ui.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.project.resolve.CubaGroovyState;
import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project listener of the import topic declared in plugin.xml (projectListeners) and subscribed by
 * the host: after the project's data is imported it compares the app components and platform version with
 * those stored from the previous import; on the first import nothing is stored, so nothing is cleaned and
 * the current ones are stored for the next import.
 */
@Tag("ide")
class StudioCleanAndUndeployProjectTest {
    private static final String BUILD_GRADLE = "buildscript {\n    ext.cubaVersion = '7.1.3'\n}\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void storesThePlatformVersionOfTheFirstImport() throws Exception {
        Files.write(projectDir.resolve("build.gradle"), BUILD_GRADLE.getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setArtifactGroup("com.demo");
        studioProject.setModulePrefix("app");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.1.3", "7.1.3", List.of(), List.of(), null));
        String version = PlatformVersion.getInstance(project).getVersion();

        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();
        // the listener goes on later on the event thread
        SwingUtilities.invokeAndWait(() -> { });

        CubaGroovyModel stored = CubaGroovyState.getInstance().createCubaGroovyModel(project);
        assertEquals(version, stored.getVersion());
        assertNull(stored.getAppComponents());
    }
}
