/*
 * Provides a before-run step that runs the Gradle task "cleanConf" through the inherited
 * executeGradleTasks. The result of that call decides whether the launch continues. Tasks come
 * from the createTask hook of GradleTaskProvider and are linked to this provider through KEY.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Key;

import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeployCubaApplicationTaskProvider extends GradleTaskProvider<DeployCubaApplicationTaskProvider.DeployCubaApplicationTask> {

    public static final Key<DeployCubaApplicationTask> KEY = Key.create("DeployCubaApplicationTaskProvider");

    @Override
    public Key<DeployCubaApplicationTask> getId() {
        return KEY;
    }

    @Override
    public String getName() {
        return AppResourceBundle.message("DeployAppBeforeRunTask.name");
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return CubaIcons.Build.Deploy;
    }


    @Override
    public boolean executeTask(DataContext context, @NotNull RunConfiguration configuration, @NotNull ExecutionEnvironment env, @NotNull DeployCubaApplicationTask task) {
        // The list has a single element, so only cleanConf runs. The boolean from
        // executeGradleTasks is returned unchanged as the result of the step.
        return executeGradleTasks(configuration.getProject(), context, configuration, env, Collections.singletonList("cleanConf"));
    }

    @Override
    protected DeployCubaApplicationTask createTask() {
        return new DeployCubaApplicationTask();
    }

    /**
     * New tasks carry the provider's KEY and are enabled from the start.
     */
    public static class DeployCubaApplicationTask extends BeforeRunTask<DeployCubaApplicationTask> {

        public DeployCubaApplicationTask() {
            super(DeployCubaApplicationTaskProvider.KEY);
            setEnabled(true);
        }
    }
}
