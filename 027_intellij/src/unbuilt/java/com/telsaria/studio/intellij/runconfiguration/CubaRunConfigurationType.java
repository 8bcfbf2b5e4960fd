/*
 * Registers the run configuration type and supplies a single factory for it. TASKS holds five
 * before-run tasks in a fixed order that both new templates and the staleness check rely on.
 * createDefaultConfigurationForProjectIfNotExists looks up the registered type, checks whether
 * some configuration named NAME still carries those tasks, and if none does, creates one from the
 * first factory, adds it and selects it.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.AddJvmOptionsTomcatTaskProvider.AddJvmOptionsBeforeRunTask;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.CheckDataBaseTaskProvider.CheckDataBaseTask;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.CopyDbDriversTaskProvider.CopyDbDriversBeforeRunTask;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.DeployCubaApplicationTaskProvider.DeployCubaApplicationTask;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.DeployTomcatTaskProvider.DeployTomcatBeforeRunTask;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaRunConfigurationType extends ConfigurationTypeBase {
    /**
     * Serves both as the type's display name and as the name the default configuration is created
     * with and later searched for.
     */
    public static final String NAME = "CUBA Application";
    private static final String ID = "cubaTomcatConfiguration";
    // order of this list is important for further comparison
    static final List<BeforeRunTask<?>> TASKS = ImmutableList.of(
            new DeployTomcatBeforeRunTask(),
            new CopyDbDriversBeforeRunTask(),
            new CheckDataBaseTask(),
            new AddJvmOptionsBeforeRunTask(),
            new DeployCubaApplicationTask());

    public CubaRunConfigurationType() {
        super(ID, NAME, "CUBA Platform run configuration", CubaIcons.Menu.Cuba);
    }

    @Nullable
    public static CubaRunConfigurationType getInstance() {
        // Null when no type with this ID is registered, in which case the default-creation method
        // returns without doing anything.
        return (CubaRunConfigurationType) ConfigurationTypeUtil.findConfigurationType(ID);
    }

    public static void createDefaultConfigurationForProjectIfNotExists(Project project) {
        CubaRunConfigurationType configurationType = getInstance();
        if (configurationType == null) {
            return;
        }
        RunManager runManager = RunManager.getInstance(project);
        List<RunnerAndConfigurationSettings> configurationSettings = runManager.getConfigurationSettingsList(configurationType);
        // A new configuration is created only when no configuration named NAME passes
        // configurationIsActual; an empty settings list also leads here.
        if (!runnerAndConfigurationSettingsIsActual(configurationSettings)) {
            // Index 0 is the only factory getConfigurationFactories returns, so the new settings
            // come from CubaConfigurationFactory's template with the catalina log and TASKS.
            RunnerAndConfigurationSettings settings = runManager.createConfiguration(NAME, configurationType.getConfigurationFactories()[0]);
            runManager.addConfiguration(settings);
            // Selected so the new configuration becomes the active one in the project's run list.
            runManager.setSelectedConfiguration(settings);
        }
    }

    @NotNull
    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        // A new factory on every call, always exactly one.
        return new ConfigurationFactory[]{new CubaConfigurationFactory(this)};
    }

    /**
     * True when any configuration named NAME has the expected tasks. With the same count as
     * TASKS, they must match it position by position. With a different count, every TASKS provider
     * must be present in any order, e.g. six tasks that include all five pass. An empty task list
     * always fails.
     */
    private static boolean runnerAndConfigurationSettingsIsActual(@NotNull List<RunnerAndConfigurationSettings> settings) {
        return StreamEx.of(settings)
                .map(RunnerAndConfigurationSettings::getConfiguration)
                .filter(configuration -> NAME.equals(configuration.getName()))
                .anyMatch(CubaRunConfigurationType::configurationIsActual);
    }

    private static boolean configurationIsActual(RunConfiguration runConfiguration) {
        // Tasks are compared by provider id only, so a task's own settings play no part in the
        // check.
        List<? extends Key<?>> currentTasks = StreamEx.of(runConfiguration.getBeforeRunTasks()).map(BeforeRunTask::getProviderId).toList();
        // E.g. with CopyDbDrivers and DeployTomcat swapped and the other three in place, the sizes
        // match but the first key already differs from TASKS[0], so the result is false even
        // though every provider is present.
        if (currentTasks.size() == TASKS.size()) {
            // order is important
            int index = 0;
            for (Key<?> key : currentTasks) {
                BeforeRunTask<?> beforeRunTask = TASKS.get(index);
                if (!key.equals(beforeRunTask.getProviderId())) {
                    return false;
                }
                index++;
            }
        } else if (currentTasks.isEmpty() || !StreamEx.of(TASKS).map(BeforeRunTask::getProviderId).allMatch(currentTasks::contains)) {
            return false;
        }
        return true;
    }

}
