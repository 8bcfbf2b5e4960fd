/*
 * A before-run step for CubaRunConfiguration that blocks the launch unless a project SDK is set
 * and the database check allows starting. createTask offers tasks only to that configuration type.
 * executeTask checks the SDK first, then asks InteractiveDbChecker whether to start and tells it
 * whether a Tomcat deploy step is also configured. Any exception in that check is logged, shown as
 * an error notification, and blocks the run.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfiguration;
import com.telsaria.studio.intellij.runconfiguration.InteractiveDbChecker;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectBundle;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckDataBaseTaskProvider extends BeforeRunTaskProvider {

    /**
     * Identifies this provider's tasks, and getId returns it.
     */
    public static final Key<CheckDataBaseTask> KEY = Key.create("CheckDataBaseTaskProvider");
    private static final Logger log = Logger.getInstance(CheckDataBaseTaskProvider.class);

    @Override
    public Key getId() {
        return KEY;
    }

    @Override
    public String getName() {
        return AppResourceBundle.message("CheckDatabaseBeforeRunTask.name");
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return CubaIcons.Menu.UpdateDatabase;
    }

    @Nullable
    @Override
    public BeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
        // Other configuration types get null, so the step is not offered for them.
        if (runConfiguration instanceof CubaRunConfiguration) {
            return new CheckDataBaseTask();
        } else
            return null;
    }

    @Override
    public boolean executeTask(DataContext context,
                               @NotNull RunConfiguration configuration,
                               @NotNull ExecutionEnvironment env,
                               @NotNull BeforeRunTask task) {
        Project project = configuration.getProject();
        // If no SDK is chosen, an error notification is shown and false cancels the run before any
        // database work.
        if (!StudioUtils.checkAndSuggestToChooseSdk(project)) {
            CubaNotificationsManager.showNotification(
                    ProjectBundle.message("project.sdk.not.defined"), null, NotificationType.ERROR, project);
            return false;
        }

        try {
            // True when this configuration's before-run list also contains a deploy task. For
            // example, the list [check database, deploy Tomcat] gives true.
            boolean isDeployStep =
                    StreamEx.of(configuration.getBeforeRunTasks())
                            .anyMatch(task1 -> task1 instanceof DeployTomcatTaskProvider.DeployTomcatBeforeRunTask);

            InteractiveDbChecker dbChecker = InteractiveDbChecker.getInstance(configuration.getProject());
            // The checker's answer decides directly whether the run proceeds.
            return dbChecker.canStart(isDeployStep);
        } catch (Exception e) {
            CubaNotificationsManager.showNotification(
                    "Error during database structure check. See idea.log", null, NotificationType.ERROR, project);
            log.warn(e);
            return false;
        }
    }
}
