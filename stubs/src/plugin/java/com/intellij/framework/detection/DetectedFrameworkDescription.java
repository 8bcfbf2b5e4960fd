// Stand-in for IntelliJ's com.intellij.framework.detection.DetectedFrameworkDescription (not in
// kotlin-compiler): a framework found in some files.
package com.intellij.framework.detection;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class DetectedFrameworkDescription {
    @NotNull
    public abstract Collection<? extends VirtualFile> getRelatedFiles();
}
