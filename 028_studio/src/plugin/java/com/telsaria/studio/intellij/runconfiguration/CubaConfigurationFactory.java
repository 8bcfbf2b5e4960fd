/*
 * Builds template run configurations for the owning run configuration type, offered only in
 * projects that StudioProject reports as parsed Cuba projects; each template gets a predefined
 * "catalina" log file and the type's shared before-run task list.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.PredefinedLogFile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

class CubaConfigurationFactory extends ConfigurationFactory {

    final CubaRunConfigurationType owner;

    CubaConfigurationFactory(CubaRunConfigurationType type, ConfigurationType configurationType) {
        super(configurationType);
        owner = type;
    }

    /**
     * When this returns false the factory is not applicable, so templates are only built for
     * projects whose Cuba model has been parsed.
     */
    public boolean isApplicable(@NotNull Project project) {
        return StudioProject.isCubaProjectParsed(project);
    }

    @NotNull
    @Override
    public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        CubaRunConfiguration configuration = new CubaRunConfiguration(project, this, getName());
        // The true flag marks the log as enabled, so new runs show it by default.
        configuration.addPredefinedLogFile(new PredefinedLogFile("catalina", true));
        addBeforeRunTasks(configuration);
        return configuration;
    }

    private void addBeforeRunTasks(CubaRunConfiguration configuration) {

        // Every template receives the same TASKS list from the configuration type.
        configuration.setBeforeRunTasks(CubaRunConfigurationType.TASKS);


    }
}
