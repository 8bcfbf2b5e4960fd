// Stand-in for IntelliJ's com.intellij.openapi.roots.SourceFolder (IDE platform, not in
// kotlin-compiler): a content folder holding sources; the callers read its file, its root type,
// its JPS element and whether it holds tests.
package com.intellij.openapi.roots;

import org.jetbrains.jps.model.module.JpsModuleSourceRoot;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import org.jetbrains.annotations.NotNull;

public interface SourceFolder extends ContentFolder {
    boolean isTestSource();

    @NotNull
    JpsModuleSourceRootType<?> getRootType();

    @NotNull
    JpsModuleSourceRoot getJpsElement();
}
