// Stand-in for IntelliJ's com.intellij.execution.configurations.ConfigurationType (not in
// kotlin-compiler): a kind of run configuration, declared in plugin.xml under CONFIGURATION_TYPE_EP.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public interface ConfigurationType {
    ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP =
            ExtensionPointName.create("com.intellij.configurationType");

    @NotNull
    String getDisplayName();

    String getConfigurationTypeDescription();

    Icon getIcon();

    @NotNull
    String getId();

    ConfigurationFactory[] getConfigurationFactories();
}
