// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.IdeModelsProvider (not in
// kotlin-compiler): the IDE project's modules and their content roots, as an import sees them.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IdeModelsProvider {
    @NotNull
    Module[] getModules();

    @NotNull
    VirtualFile[] getContentRoots(@NotNull Module module);

    @Nullable
    Module findIdeModule(@NotNull ModuleData module);
}
