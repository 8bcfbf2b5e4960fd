// Stand-in for IntelliJ's com.intellij.openapi.roots.CompilerModuleExtension (not in kotlin-compiler):
// a module's compiler output folder; the module's service if the host registers one (the host's
// modules record none, so there is none).
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CompilerModuleExtension {
    @Nullable
    public static CompilerModuleExtension getInstance(@NotNull Module module) {
        return ModuleServiceManager.getService(module, CompilerModuleExtension.class);
    }

    @Nullable
    public abstract VirtualFile getCompilerOutputPath();

    @Nullable
    public abstract String getCompilerOutputUrl();
}
