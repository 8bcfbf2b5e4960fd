/*
 * Each test opens a fresh CUBA project folder, written before it by ImportedProject, and checks
 * what the import leaves behind. After a normal open it checks the state, the run configuration
 * and the pane, and it follows the sync flag through a start and a cancel of a resolve task. Once
 * the app components no longer name the platform's group, it expects a failed import with no state
 * and no pane.
 */
package com.telsaria.studio.intellij.project.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.execution.RunManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Gradle import of a CUBA project, as the host's import hands the project data that the plug-in's model builder
 * resolved from the build script to the declared data service (CubaProjectDataService): the project takes the model's
 * settings, keeps it as its CUBA state, gets the default run configuration, and once its app components resolve from
 * the project's libraries the Project tool window shows the CUBA pane.
 */
@Tag("ide")
class CubaProjectDataServiceTest {
    @TempDir
    Path projectDir;

    /**
     * Parent of each test's host; it is disposed after every test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @BeforeEach
    void writeProject() throws Exception {
        // Set before ImportedProject writes or opens anything, so the IDE's home path is a fresh
        // folder inside this test's temp directory.
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        ImportedProject.write(projectDir, "global");
    }

    @Test
    void theImportedCubaProjectGetsItsStateRunConfigurationAndPane() throws Exception {
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        List<String> lines = host.showToolWindow("Project");
        // The first line of the Project tool window must be the CUBA pane; the full listing serves
        // as the failure message.
        assertEquals("CUBA", lines.get(0), String.join("\n", lines));
        StudioProject studioProject = StudioProject.getInstance(project);
        assertEquals("com.demo", studioProject.getArtifactGroup());
        CubaProjectState state = CubaProjectState.getInstance(project);
        assertTrue(state.hasState());
        assertEquals("com.demo", state.cubaModelState.getArtifactGroup());
        // Exactly one run configuration of the CUBA type is expected after the import.
        assertEquals(1, RunManager.getInstance(project)
                .getConfigurationSettingsList(CubaRunConfigurationType.getInstance()).size());
    }

    @Test
    void aCancelledResolveNoLongerMarksTheProjectAsSyncing() throws Exception {
        Project project = ImportedProject.open(projectDir, root).getProject();
        // A resolve-project task id bound to this project, passed to both listener calls below.
        ExternalSystemTaskId id = new ExternalSystemTaskId(ExternalSystemTaskType.RESOLVE_PROJECT, project);
        CubaExternalTaskListener listener = new CubaExternalTaskListener();

        listener.onStart(id, projectDir.toString());
        assertTrue(StudioProject.getInstance(project).isSyncInProgress());
        // Cancelling the same task id must clear the sync flag that onStart set.
        listener.onCancel(id);
        assertFalse(StudioProject.getInstance(project).isSyncInProgress());
    }

    @Test
    void withoutThePlatformAmongItsAppComponentsNoStateIsSavedAndNoPaneShown() throws Exception {
        Path buildGradle = projectDir.resolve("build.gradle");
        // Moves every appComponent dependency of the platform's group to another group; if the
        // written script held no such text, replace would change nothing and the import would not
        // fail.
        Files.writeString(buildGradle, Files.readString(buildGradle).replace("appComponent(\"com.telsaria.cuba:", "appComponent(\"com.other:"));
        // A plain host rather than ImportedProject.open, so the import's result can be checked
        // here.
        PluginHost host = new PluginHost(projectDir, root);
        assertFalse(host.importProject(), "the import did not fail");

        List<String> lines = host.showToolWindow("Project");
        assertFalse(lines.contains("CUBA"), String.join("\n", lines));
        assertFalse(CubaProjectState.getInstance(host.getProject()).hasState());
    }
}
