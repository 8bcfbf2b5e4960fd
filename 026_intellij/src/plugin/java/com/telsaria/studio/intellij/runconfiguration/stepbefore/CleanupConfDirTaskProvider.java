/*
 * Defines a before-run step that runs the Gradle task "cleanConf" before a run configuration
 * starts. The provider supplies its key, display name and icon, creates the task object, and hands
 * execution to the Gradle helper in GradleTaskProvider, whose boolean result decides whether the
 * run goes on.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CleanupConfDirTaskProvider extends GradleTaskProvider<CleanupConfDirTaskProvider.CleanupConfDirTask> {
    /**
     * The same key is handed to every CleanupConfDirTask through its constructor, so tasks and
     * their provider are matched by this value.
     */
    public static final Key<CleanupConfDirTask> KEY=Key.create("DeployCubaApplicationTaskProvider");

    @Override
    public Key<CleanupConfDirTask> getId() {
        return KEY;
    }

    @Override
    public String getName() {
        return AppResourceBundle.message("CleanupConfDirTask.name");
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return CubaIcons.Build.Clean;
    }


    @Override
    public boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration configuration, @NotNull ExecutionEnvironment env, @NotNull CleanupConfDirTask task) {
        Project project = configuration.getProject();
        // A one-element list, so exactly one Gradle task runs; the run continues only if this
        // returns true.
        return executeGradleTasks(project, context,  configuration, env,
                Collections.singletonList("cleanConf"));
    }

    @Override
    protected CleanupConfDirTask createTask() {
        return new CleanupConfDirTask();
    }

    public static class CleanupConfDirTask extends BeforeRunTask<CleanupConfDirTask> {

        public CleanupConfDirTask() {
            super(CleanupConfDirTaskProvider.KEY);
            // New tasks start enabled, so the step runs as soon as it is added to a configuration.
            setEnabled(true);
        }

    }
}
