// Stand-in for IntelliJ's com.intellij.framework.detection.FrameworkDetectionContext (not in
// kotlin-compiler): what a framework detection runs in, the project (if any).
package com.intellij.framework.detection;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public interface FrameworkDetectionContext {
    @Nullable
    Project getProject();
}
