// Stand-in for IntelliJ's com.intellij.openapi.roots.impl.DirectoryInfo (not in kotlin-compiler): what
// the project file index knows of a file or folder, here the source folder it lies in.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.roots.SourceFolder;

import org.jetbrains.annotations.Nullable;

public class DirectoryInfo {
    private final SourceFolder sourceRootFolder;

    public DirectoryInfo(@Nullable SourceFolder sourceRootFolder) {
        this.sourceRootFolder = sourceRootFolder;
    }

    @Nullable
    public SourceFolder getSourceRootFolder() {
        return sourceRootFolder;
    }
}
