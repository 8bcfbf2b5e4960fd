/*
 * Registers the CUBA Application run configuration type and keeps one usable default configuration
 * per project. createDefaultConfigurationForProjectIfNotExists looks the type up in the platform
 * registry and checks the project's existing configurations of that type. Only when none of them
 * named NAME carries the expected before-run tasks does it create, add and select a fresh one from
 * the type's factory. TASKS is the ordered list of expected tasks, used both to seed new templates
 * and to judge existing ones.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.CheckDataBaseTaskProvider;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.CopyDbDriversTaskProvider;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.DeployCubaApplicationTaskProvider;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.DeployTomcatTaskProvider;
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

public class CubaRunConfigurationType extends ConfigurationTypeBase {

    public static final String NAME = "CUBA Application";
    private static final String ID = "cubaTomcatConfiguration";

    /**
     * Order matters here: when a configuration has the same number of tasks, they are compared
     * position by position, so the same four tasks in another order fail the check.
     */
    static final List<BeforeRunTask<?>> TASKS = ImmutableList.of(
            new DeployTomcatTaskProvider.DeployTomcatBeforeRunTask(),
            new CopyDbDriversTaskProvider.CopyDbDriversBeforeRunTask(),
            new CheckDataBaseTaskProvider.CheckDataBaseTask(),
            new DeployCubaApplicationTaskProvider.DeployCubaApplicationTask()
    );

    public CubaRunConfigurationType() {
        super(ID, NAME, "CUBA Platform run configuration", CubaIcons.Cuba);
    }

    public static CubaRunConfigurationType getInstance() {
        return (CubaRunConfigurationType) ConfigurationTypeUtil.findConfigurationType(ID);
    }

    public static void createDefaultConfigurationForProjectIfNotExists(Project project) {
        CubaRunConfigurationType type = getInstance();
        // If the registry lookup finds no registered type, there is nothing to create from, so the
        // method returns without touching the RunManager.
        if (type == null) {
            return;
        }

        RunManager runManager = RunManager.getInstance(project);
        if (!runnerAndConfigurationSettingsIsActual(runManager.getConfigurationSettingsList(type))) {
            // getConfigurationFactories builds a single new factory on each call, so index 0 is
            // that factory, and its template supplies the catalina log and TASKS.
            RunnerAndConfigurationSettings settings = runManager.createConfiguration(NAME, type.getConfigurationFactories()[0]);
            runManager.addConfiguration(settings);
            runManager.setSelectedConfiguration(settings);
        }
    }

    @NotNull
    public ConfigurationFactory[] getConfigurationFactories() {
        return new ConfigurationFactory[]{new CubaRunConfigurationFactory(this, this)};
    }

    // A configuration is actual if it has exactly the expected before-run tasks in order,
    // or, when the count differs, if it has some tasks and contains all the expected ones.
    private static boolean runnerAndConfigurationSettingsIsActual(@NotNull List<RunnerAndConfigurationSettings> settings) {

        // Every configuration named NAME is checked; one actual configuration is enough.
        return StreamEx.of(settings)
                .map(RunnerAndConfigurationSettings::getConfiguration)
                .filter(conf -> NAME.equals(conf.getName()))
                .anyMatch(CubaRunConfigurationType::configurationIsActual);
    }

    private static boolean configurationIsActual(RunConfiguration cubaRunConfiguration) {

        // Only provider ids are compared, so settings held inside the configured tasks never
        // affect the result.
        List<? extends Key<?>> keys = StreamEx.of(cubaRunConfiguration.getBeforeRunTasks())
                .map(BeforeRunTask::getProviderId)
                .toList();

        // With equal counts the ids must match in order; for example, Tomcat, drivers,
        // application, database differs from TASKS at index 2 and returns false.
        if (keys.size() == TASKS.size()) {
            for (int i = 0; i < TASKS.size(); i++) {
                if (!keys.get(i).equals(TASKS.get(i).getProviderId())) {
                    return false;
                }
            }
            return true;
        } else if (keys.isEmpty()) {
            return false;
        } else {
            // With a different, non-zero count, extra or repeated tasks are tolerated; for
            // example, five tasks holding all four expected ids in any order return true.
            return StreamEx.of(TASKS)
                    .map(BeforeRunTask::getProviderId)
                    .allMatch(keys::contains);
        }
    }
}
