/*
 * Builds the template run configuration for the CUBA type. It is offered only for projects whose
 * CUBA model has been parsed, and each template starts with an enabled catalina log file and the
 * type's shared, ordered list of before-run tasks.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.PredefinedLogFile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

class CubaRunConfigurationFactory extends ConfigurationFactory {

    CubaRunConfigurationFactory(CubaRunConfigurationType cubaRunConfigurationType, ConfigurationType configurationType) {
        super(configurationType);
    }

    @Override
    public boolean isApplicable(@NotNull Project project) {
        return StudioProject.isCubaProjectParsed(project);
    }

    @NotNull
    @Override
    public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        CubaRunConfiguration runConfiguration = new CubaRunConfiguration(project, this, getName());
        // The true flag marks the catalina log as enabled by default in each configuration made
        // from this template.
        runConfiguration.addPredefinedLogFile(new PredefinedLogFile("catalina", true));
        // The tasks run in the order Tomcat deploy, driver copy, database check, application
        // deploy, and the type's configurationIsActual relies on that order when it judges
        // existing configurations.
        runConfiguration.setBeforeRunTasks(CubaRunConfigurationType.TASKS);
        return runConfiguration;
    }
}
