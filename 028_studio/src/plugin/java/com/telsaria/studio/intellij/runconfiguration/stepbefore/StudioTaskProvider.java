/*
 * Limits before-run steps to the studio's CubaRunConfiguration. createTask(RunConfiguration)
 * returns null for any other configuration type and otherwise delegates to the subclass's
 * no-argument createTask.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.intellij.runconfiguration.CubaRunConfiguration;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StudioTaskProvider<T extends BeforeRunTask<T>> extends BeforeRunTaskProvider<T> {
    @Override
    @Nullable
    public T createTask(@NotNull RunConfiguration runConfiguration) {
        return runConfiguration instanceof CubaRunConfiguration ? createTask() : null;
    }

    protected abstract T createTask();
}
