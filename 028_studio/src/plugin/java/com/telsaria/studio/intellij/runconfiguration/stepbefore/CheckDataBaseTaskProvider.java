/*
 * Provides a before-run step for CubaRunConfiguration runs that checks that a project SDK is
 * chosen and then asks the interactive database checker whether the run may start. A false result
 * from executeTask stops the launch, so a missing SDK or a failed check halts the run. createTask
 * offers the step only to CubaRunConfiguration. Tasks and the provider are linked through the
 * shared KEY.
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectBundle;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckDataBaseTaskProvider extends BeforeRunTaskProvider {

    /**
     * This key is returned by getId and passed to the CheckDataBaseTask constructor, so the
     * provider and its tasks use the same identity.
     */
    public static final Key<CheckDataBaseTask> KEY = Key.create("CheckDataBaseTaskProvider");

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
        // Other configuration types get null, so no database check step is created for them.
        if (runConfiguration instanceof CubaRunConfiguration)
            return new CheckDataBaseTask();
        return null;
    }

    @Override
    public boolean executeTask(DataContext context, @NotNull RunConfiguration configuration, @NotNull ExecutionEnvironment env, @NotNull BeforeRunTask task) {
        Project project = configuration.getProject();
        // If no SDK is chosen, an error notification is shown and false is returned before the
        // database checker runs.
        if (!StudioUtils.checkAndSuggestToChooseSdk(project)){
            CubaNotificationsManager.showNotification(ProjectBundle.message("project.sdk.not.defined"), null, NotificationType.ERROR, project);
            return false;
        }

        // The launch continues only if the interactive checker allows it.
        // The type's steps deploy Tomcat first, so unapplied update scripts are checked as well.
        return InteractiveDbChecker.getInstance(configuration.getProject()).canStart(true);
    }

    /**
     * New tasks carry KEY and are enabled from the start.
     */
    public static class CheckDataBaseTask extends BeforeRunTask<CheckDataBaseTask> {

        public CheckDataBaseTask() {
            super(CheckDataBaseTaskProvider.KEY);
            setEnabled(true);
        }
    }
}
