/*
 * A before-run step that copies database drivers into Tomcat through DbDriversManager and blocks
 * the run when copying fails. It builds on StudioTaskProvider. Its createTask() supplies a new
 * task carrying this provider's key.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.icons.AllIcons.Actions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopyDbDriversTaskProvider extends StudioTaskProvider<CopyDbDriversTaskProvider.CopyDbDriversBeforeRunTask> {

    public static final Key<CopyDbDriversBeforeRunTask> KEY = Key.create("CopyDbDriversTaskProvider");

    @Override
    public Key<CopyDbDriversBeforeRunTask> getId() {
        return KEY;
    }

    @Override
    public String getName() {
        return AppResourceBundle.message("CopyDbDriversBeforeRunTask.name");
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return Actions.Copy;
    }

    @Override
    protected CopyDbDriversBeforeRunTask createTask() {
        return new CopyDbDriversBeforeRunTask();
    }

    @Override
    public boolean executeTask(@NotNull DataContext context,
                               @NotNull RunConfiguration configuration,
                               @NotNull ExecutionEnvironment env,
                               @NotNull CopyDbDriversBeforeRunTask task) {
        Project project = configuration.getProject();
        DbDriversManager driversManager = DbDriversManager.getInstance();
        // A false result from copyProprietaryDriversToTomcat stops the run. Any other result lets
        // it continue.
        if (!driversManager.copyProprietaryDriversToTomcat(project)) {
            return false;
        }
        return true;
    }

    /**
     * Passes KEY to the base task, which links stored tasks back to this provider.
     */
    public static class CopyDbDriversBeforeRunTask extends StudioBeforeRunTask {

        public CopyDbDriversBeforeRunTask() {
            super(KEY);
        }
    }
}
