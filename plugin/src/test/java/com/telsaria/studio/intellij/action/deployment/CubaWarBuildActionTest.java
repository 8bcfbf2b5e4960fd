package com.telsaria.studio.intellij.action.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared WAR and uber JAR build actions, run by the host on a project folder whose Gradle import set
 * up both: each runs its Gradle task in the project (the Gradle run itself is the Gradle plug-in's, which
 * the host lacks, so the command handed to the project's Gradle runner is recorded).
 */
@Tag("ide")
class CubaWarBuildActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void runsTheWarAndUberJarBuildTasks() throws Exception {
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // what the Gradle import of a project with buildWar and buildUberJar tasks adds: only Gradle gives these tasks
        // their types (from the platform's Gradle plug-in), so the host's import leaves them unset
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setWarBuild(new WarBuild());
        studioProject.setUberJar(new UberJar());
        List<String> tasks = new CopyOnWriteArrayList<>();
        Field runner = ProjectControl.class.getDeclaredField("gradleRunner");
        runner.setAccessible(true);
        runner.set(ProjectControl.getInstance(project), new GradleRunner(project) {
            @Override
            public void runGradleTask(String gradleTask, @Nullable TaskCallback callback) {
                tasks.add(gradleTask);
            }
        });

        assertTrue(host.runAction(CubaWarBuildAction.ID, null, -1));
        assertTrue(host.runAction(CubaUberJarBuildAction.ID, null, -1));

        assertEquals(List.of("buildWar", "buildUberJar"), tasks);
    }
}
