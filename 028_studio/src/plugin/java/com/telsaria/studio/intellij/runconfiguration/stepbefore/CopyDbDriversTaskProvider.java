/*
 * Provides a before-run step that copies proprietary database drivers into the project's Tomcat
 * through DbDriversManager. The launch goes on only if that copy returns true. Tasks come from the
 * createTask hook that StudioTaskProvider declares, and they are linked to this provider through
 * KEY.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.DataContext;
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
        return AllIcons.Actions.Copy;
    }

    @Override
    public boolean executeTask(DataContext context, @NotNull RunConfiguration configuration, @NotNull ExecutionEnvironment env, @NotNull CopyDbDriversBeforeRunTask task) {
        // The step's result is exactly the boolean from the driver manager, so a false from the
        // copy stops the launch.
        return DbDriversManager.getInstance().copyProprietaryDriversToTomcat(configuration.getProject());
    }

    @Override
    protected CopyDbDriversBeforeRunTask createTask() {
        return new CopyDbDriversBeforeRunTask();
    }

    /**
     * New tasks carry the provider's KEY and are enabled from the start.
     */
    public static class CopyDbDriversBeforeRunTask extends BeforeRunTask<CopyDbDriversBeforeRunTask> {

        public CopyDbDriversBeforeRunTask() {
            super(CopyDbDriversTaskProvider.KEY);
            setEnabled(true);
        }
    }
}
