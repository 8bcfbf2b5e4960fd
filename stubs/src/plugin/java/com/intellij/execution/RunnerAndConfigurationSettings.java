// Stand-in for IntelliJ's com.intellij.execution.RunnerAndConfigurationSettings (not in
// kotlin-compiler): a run configuration as RunManager keeps it.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

import org.jetbrains.annotations.NotNull;

public class RunnerAndConfigurationSettings {
    private final RunConfiguration configuration;

    public RunnerAndConfigurationSettings(@NotNull RunConfiguration configuration) {
        this.configuration = configuration;
    }

    @NotNull
    public RunConfiguration getConfiguration() {
        return configuration;
    }

    public String getName() {
        return configuration.getName();
    }

    public ConfigurationFactory getFactory() {
        return configuration.getFactory();
    }

    public ConfigurationType getType() {
        return configuration.getType();
    }
}
