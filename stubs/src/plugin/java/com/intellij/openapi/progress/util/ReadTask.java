// Stand-in for IntelliJ's com.intellij.openapi.progress.util.ReadTask (not in kotlin-compiler): work
// done in a read action under a progress indicator, told when it is cancelled.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

import org.jetbrains.annotations.NotNull;

public abstract class ReadTask {
    public abstract void computeInReadAction(@NotNull ProgressIndicator indicator);

    public abstract void onCanceled(@NotNull ProgressIndicator indicator);
}
