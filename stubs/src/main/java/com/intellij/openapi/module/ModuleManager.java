// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is the project's service,
// registered by the host.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleManager {
    public static ModuleManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ModuleManager.class);
    }

    @NotNull
    public abstract Module[] getModules();
}
