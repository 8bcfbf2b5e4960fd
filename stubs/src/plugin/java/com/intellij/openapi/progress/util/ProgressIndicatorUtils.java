// Stand-in for IntelliJ's com.intellij.openapi.progress.util.ProgressIndicatorUtils (not in
// kotlin-compiler): runs a ReadTask on a pooled thread in a read action; when it is cancelled
// (ProcessCanceledException) the task is told through onCanceled.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public final class ProgressIndicatorUtils {
    private ProgressIndicatorUtils() {
    }

    @NotNull
    public static CompletableFuture<?> scheduleWithWriteActionPriority(@NotNull ReadTask task) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        return CompletableFuture.runAsync(() -> {
            try {
                ApplicationManager.getApplication().runReadAction(() -> task.computeInReadAction(indicator));
            } catch (ProcessCanceledException e) {
                task.onCanceled(indicator);
            }
        }, AppExecutorUtil.getAppExecutorService());
    }
}
