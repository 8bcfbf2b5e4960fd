// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is the module's service,
// registered with the host's module.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleRootManager {
    public static ModuleRootManager getInstance(@NotNull Module module) {
        return ModuleServiceManager.getService(module, ModuleRootManager.class);
    }

    @NotNull
    public abstract ContentEntry[] getContentEntries();

    @NotNull
    public abstract VirtualFile[] getContentRoots();

    public abstract boolean isDependsOn(@NotNull Module module);

    @NotNull
    public abstract Module[] getDependencies();

    @NotNull
    public abstract VirtualFile[] getExcludeRoots();
}
