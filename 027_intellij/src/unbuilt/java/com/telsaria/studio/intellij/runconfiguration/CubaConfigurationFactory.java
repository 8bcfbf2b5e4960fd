/*
 * Produces the template for this run configuration type, and is offered only for projects whose
 * model has been parsed. Each template starts with the catalina predefined log and the shared
 * TASKS list as its before-run tasks, the same list CubaRunConfigurationType later checks existing
 * configurations against.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.PredefinedLogFile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

class CubaConfigurationFactory extends ConfigurationFactory {
    final CubaRunConfigurationType runConfigurationType;

    public CubaConfigurationFactory(CubaRunConfigurationType runConfigurationType) {
        super(runConfigurationType);
        this.runConfigurationType = runConfigurationType;
    }

    @NotNull
    @Override
    public String getId() {
        // Constant id identifying this factory among stored run configurations.
        return "CubaConfigurationFactory";
    }

    @Override
    public boolean isApplicable(@NotNull Project project) {
        return StudioProject.isCubaProjectParsed(project);
    }

    @NotNull
    @Override
    public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // The factory's own name becomes the template's name.
        CubaRunConfiguration configuration = new CubaRunConfiguration(project, this, getName());

        configuration.addPredefinedLogFile(new PredefinedLogFile(CubaRunConfiguration.CATALINA, true));
        configuration.setBeforeRunTasks(CubaRunConfigurationType.TASKS);

        return configuration;
    }
}
