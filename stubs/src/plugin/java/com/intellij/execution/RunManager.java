// Stand-in for IntelliJ's com.intellij.execution.RunManager (not in kotlin-compiler): the project's
// service if the host registers one, else the project's own list of run configurations, which the
// code creates, adds, selects and finds by name or type.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunManager {
    private static final Key<RunManager> INSTANCE = Key.create("RunManager");

    private final Project project;
    private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();
    private volatile RunnerAndConfigurationSettings selected;

    public RunManager(@NotNull Project project) {
        this.project = project;
    }

    public static RunManager getInstance(@NotNull Project project) {
        RunManager manager = ServiceManager.getService(project, RunManager.class);
        if (manager == null) {
            synchronized (INSTANCE) {
                manager = project.getUserData(INSTANCE);
                if (manager == null) {
                    manager = new RunManager(project);
                    project.putUserData(INSTANCE, manager);
                }
            }
        }
        return manager;
    }

    @NotNull
    public RunnerAndConfigurationSettings createConfiguration(@NotNull String name, @NotNull ConfigurationFactory factory) {
        // Each call builds a fresh configuration straight from the factory, unlike the IDE's
        // RunManager, which derives it from a stored template for that factory so template
        // settings carry over.
        RunConfiguration configuration = factory.createTemplateConfiguration(project);
        configuration.setName(name);
        return new RunnerAndConfigurationSettings(configuration);
    }

    public void addConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
        // Appends even when the same settings are already listed, unlike the IDE's RunManager,
        // which keys them by unique id so re-adding replaces.
        this.settings.add(settings);
    }

    public void setSelectedConfiguration(@Nullable RunnerAndConfigurationSettings settings) {
        selected = settings;
    }

    @Nullable
    public RunnerAndConfigurationSettings getSelectedConfiguration() {
        return selected;
    }

    @NotNull
    public List<RunnerAndConfigurationSettings> getConfigurationSettingsList(@NotNull ConfigurationType type) {
        List<RunnerAndConfigurationSettings> result = new ArrayList<>();
        for (RunnerAndConfigurationSettings s : settings) {
            if (s.getType() != null && type.getId().equals(s.getType().getId())) {
                result.add(s);
            }
        }
        return result;
    }

    @Nullable
    public RunnerAndConfigurationSettings findConfigurationByName(@Nullable String name) {
        for (RunnerAndConfigurationSettings s : settings) {
            if (s.getName() != null && s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }
}
