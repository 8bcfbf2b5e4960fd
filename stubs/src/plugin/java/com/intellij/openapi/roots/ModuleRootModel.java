// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootModel (not in kotlin-compiler): a
// module's content entries and content roots.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public interface ModuleRootModel {
    @NotNull
    ContentEntry[] getContentEntries();

    @NotNull
    VirtualFile[] getContentRoots();
}
