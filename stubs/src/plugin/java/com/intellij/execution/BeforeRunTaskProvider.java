// Stand-in for IntelliJ's com.intellij.execution.BeforeRunTaskProvider (not in kotlin-compiler): the
// members the code's before-run steps override; getProvider finds a provider by its id among the
// extensions that plugin.xml declares under EP_NAME (in the project's area, else the application's).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BeforeRunTaskProvider<T extends BeforeRunTask<?>> {
    public static final ExtensionPointName<BeforeRunTaskProvider<BeforeRunTask<?>>> EP_NAME =
            ExtensionPointName.create("com.intellij.stepsBeforeRunProvider");

    public abstract Key<T> getId();

    public abstract String getName();

    @Nullable
    public Icon getIcon() {
        return null;
    }

    @Nullable
    public abstract T createTask(@NotNull RunConfiguration runConfiguration);

    public abstract boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration configuration,
                                        @NotNull ExecutionEnvironment env, @NotNull T task);

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends BeforeRunTask<?>> BeforeRunTaskProvider<T> getProvider(@NotNull Project project, Key<T> key) {
        for (ExtensionsArea area : new ExtensionsArea[]{project.getExtensionArea(),
                ApplicationManager.getApplication().getExtensionArea()}) {
            if (!area.hasExtensionPoint(EP_NAME.getName())) {
                continue;
            }
            for (Object provider : area.getExtensionPoint(EP_NAME.getName()).getExtensionList()) {
                if (((BeforeRunTaskProvider<?>) provider).getId() == key) {
                    return (BeforeRunTaskProvider<T>) provider;
                }
            }
        }
        return null;
    }
}
