// Stand-in for IntelliJ's com.intellij.execution.configurations.RunConfigurationBase (not in
// kotlin-compiler): holds the project, factory, name, predefined log files and before-run tasks the
// code sets; the stored form carries the name.
package com.intellij.execution.configurations;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunConfigurationBase<T> implements RunConfiguration {
    private final Project project;
    private final ConfigurationFactory factory;
    private String name;
    private List<PredefinedLogFile> predefinedLogFiles = new ArrayList<>();
    private List<BeforeRunTask<?>> beforeRunTasks = new ArrayList<>();

    protected RunConfigurationBase(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
        this.project = project;
        this.factory = factory;
        this.name = name;
    }

    @NotNull
    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public ConfigurationFactory getFactory() {
        return factory;
    }

    @Override
    public ConfigurationType getType() {
        return factory == null ? null : factory.getType();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return factory == null ? null : factory.getIcon();
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
    }

    public void addPredefinedLogFile(@NotNull PredefinedLogFile predefinedLogFile) {
        predefinedLogFiles.add(predefinedLogFile);
    }

    @NotNull
    public List<PredefinedLogFile> getPredefinedLogFiles() {
        return predefinedLogFiles;
    }

    @Nullable
    public LogFileOptions getOptionsForPredefinedLogFile(PredefinedLogFile predefinedLogFile) {
        return null;
    }

    @NotNull
    @Override
    public List<BeforeRunTask<?>> getBeforeRunTasks() {
        return beforeRunTasks;
    }

    @Override
    public void setBeforeRunTasks(@NotNull List<BeforeRunTask<?>> tasks) {
        beforeRunTasks = new ArrayList<>(tasks);
    }

    /**
     * Reads nothing, unlike the IDE's RunConfigurationBase, which restores its log-file settings
     * from the element.
     */
    @Override
    public void readExternal(@NotNull Element element) {
    }

    /**
     * Writes nothing, so a stored copy keeps no log-file settings, unlike the IDE's base class.
     */
    @Override
    public void writeExternal(@NotNull Element element) {
    }

    @Override
    public RunConfiguration clone() {
        try {
            @SuppressWarnings("unchecked")
            RunConfigurationBase<T> copy = (RunConfigurationBase<T>) super.clone();
            copy.predefinedLogFiles = new ArrayList<>(predefinedLogFiles);
            copy.beforeRunTasks = new ArrayList<>(beforeRunTasks);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
