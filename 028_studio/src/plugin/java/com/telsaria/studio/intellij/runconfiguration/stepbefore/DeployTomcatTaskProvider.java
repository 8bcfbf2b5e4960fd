/*
 * Adds a before-run step to the studio's run configurations that deploys the application to Tomcat
 * through Gradle. executeTask asks ProjectControl whether Tomcat is installed, picks a task list
 * from the answer and passes it to executeGradleTasks from the parent class. The result of that
 * Gradle run is the result of the step. getId, getName and getIcon identify the step in the IDE,
 * and createTask supplies a new step bound to KEY.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons.Build;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeployTomcatTaskProvider extends GradleTaskProvider<DeployTomcatTaskProvider.DeployTomcatBeforeRunTask> {
    /**
     * The provider's id and every task it creates share this key, which is how the platform pairs
     * stored tasks with this provider.
     */
    public static final Key<DeployTomcatBeforeRunTask> KEY = Key.create("DeployTomcatTaskProvider");

    @Override
    public Key<DeployTomcatBeforeRunTask> getId() {
        return KEY;
    }

    @Override
    public String getName() {
        return AppResourceBundle.message("DeployTomcatBeforeRunTask.name");
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return Build.Deploy;
    }

    @Override
    public boolean executeTask(DataContext context, @NotNull RunConfiguration configuration,
                               @NotNull ExecutionEnvironment env, @NotNull DeployTomcatBeforeRunTask task) {
        Project project = configuration.getProject();

        ProjectControl projectControl = ProjectControl.getInstance(project);

        // When Tomcat is missing, "setupTomcat" is listed before "deploy" in the same Gradle call;
        // otherwise only "deploy" is passed.
        return executeGradleTasks(project, context, configuration, env,
                projectControl.isTomcatInstalled() ?
                        Collections.singletonList("deploy") :
                        Arrays.asList("setupTomcat", "deploy"));
    }

    @NotNull
    @Override
    protected DeployTomcatBeforeRunTask createTask() {
        return new DeployTomcatBeforeRunTask();
    }


    /**
     * The task holds no state of its own. Its constructor binds it to KEY and enables it, so a
     * newly added step runs by default.
     */
    public static class DeployTomcatBeforeRunTask extends BeforeRunTask<DeployTomcatBeforeRunTask> {
        public DeployTomcatBeforeRunTask() {
            super(KEY);
            setEnabled(true);
        }
    }
}
