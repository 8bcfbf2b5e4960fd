// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is the project's service,
// registered by the host; as the IDE's, it is a modification tracker, which cached values over the
// module set depend on.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SimpleModificationTracker;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleManager extends SimpleModificationTracker {
    public static ModuleManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ModuleManager.class);
    }

    @NotNull
    public abstract Module[] getModules();
}
