// Stand-in for IntelliJ's com.intellij.execution.configurations.ConfigurationTypeBase (not in
// kotlin-compiler): a configuration type that holds the id, name, description, icon and factories the
// code gives it.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class ConfigurationTypeBase implements ConfigurationType {
    private final String id;
    private final String displayName;
    private final String description;
    private final Icon icon;
    private final List<ConfigurationFactory> factories = new ArrayList<>();

    protected ConfigurationTypeBase(@NotNull String id, String displayName, String description, Icon icon) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
    }

    protected void addFactory(ConfigurationFactory factory) {
        factories.add(factory);
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getConfigurationTypeDescription() {
        return description;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        return factories.toArray(new ConfigurationFactory[0]);
    }
}
