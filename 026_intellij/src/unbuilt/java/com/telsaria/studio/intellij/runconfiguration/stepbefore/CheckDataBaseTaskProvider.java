/*
 * Adds a before-run step that checks the project SDK and database before a CubaRunConfiguration
 * starts. createTask offers the step only for that configuration type; executeTask first makes
 * sure an SDK is chosen, then asks InteractiveDbChecker whether the run may start, telling it
 * whether a Tomcat deploy step is also configured. Every failure shows an error notification and
 * returns false, which stops the run.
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
import com.intellij.ide.JavaUiBundle;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckDataBaseTaskProvider extends BeforeRunTaskProvider {
    public static final Key<CheckDataBaseTask> KEY=Key.create("CheckDataBaseTaskProvider");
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
        // Returning null for other configuration types means this step is not offered for them.
        if (runConfiguration instanceof CubaRunConfiguration) {
            return new CheckDataBaseTask();
        } else {
            return null;
        }
    }

    @Override
    public boolean executeTask(DataContext context, @NotNull RunConfiguration configuration, @NotNull ExecutionEnvironment env, @NotNull BeforeRunTask task) {
        Project intellijProject=configuration.getProject();
        // The SDK check comes first because the database check below runs only once it passes; a
        // false result here stops the run with an error.
        if(!StudioUtils.checkAndSuggestToChooseSdk(intellijProject)) {
            CubaNotificationsManager.showNotification(JavaUiBundle.message("project.sdk.not.defined"),
                    null, NotificationType.ERROR, intellijProject);
            return false;
        }
        try {
            // Tells the checker whether this configuration also has a Tomcat deploy step among its
            // before-run tasks.
            boolean hasDeployTomcatBeforeRunTask = StreamEx.of(configuration.getBeforeRunTasks())
                    .anyMatch(r -> r instanceof DeployTomcatTaskProvider.DeployTomcatBeforeRunTask);
            return InteractiveDbChecker.getInstance(configuration.getProject()).canStart(hasDeployTomcatBeforeRunTask);
        } catch (Exception e) {
            CubaNotificationsManager.showNotification("Error during database structure check. See idea.log",
                    null, NotificationType.ERROR, intellijProject);
            log.warn(e);
            return false;
        }
    }
}
