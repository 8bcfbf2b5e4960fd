// Stand-in for IntelliJ's com.intellij.execution.configurations.ConfigurationFactory (not in
// kotlin-compiler): makes the run configurations of its type; named after the type.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class ConfigurationFactory {
    private final ConfigurationType type;

    protected ConfigurationFactory(@NotNull ConfigurationType type) {
        this.type = type;
    }

    @NotNull
    public abstract RunConfiguration createTemplateConfiguration(@NotNull Project project);

    public boolean isApplicable(@NotNull Project project) {
        return true;
    }

    @NotNull
    public String getId() {
        return getName();
    }

    @NotNull
    public String getName() {
        return type.getDisplayName();
    }

    public Icon getIcon() {
        return type.getIcon();
    }

    @NotNull
    public ConfigurationType getType() {
        return type;
    }
}
