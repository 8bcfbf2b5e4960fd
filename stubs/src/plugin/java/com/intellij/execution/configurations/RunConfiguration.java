// Stand-in for IntelliJ's com.intellij.execution.configurations.RunConfiguration (not in
// kotlin-compiler): a named, stored run profile with its editor, its check and its before-run tasks.
package com.intellij.execution.configurations;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public interface RunConfiguration extends RunProfile, Cloneable {
    ConfigurationFactory getFactory();

    ConfigurationType getType();

    void setName(String name);

    @NotNull
    Project getProject();

    @NotNull
    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

    void checkConfiguration() throws RuntimeConfigurationException;

    void readExternal(@NotNull Element element);

    void writeExternal(@NotNull Element element);

    RunConfiguration clone();

    @NotNull
    List<BeforeRunTask<?>> getBeforeRunTasks();

    void setBeforeRunTasks(@NotNull List<BeforeRunTask<?>> tasks);
}
