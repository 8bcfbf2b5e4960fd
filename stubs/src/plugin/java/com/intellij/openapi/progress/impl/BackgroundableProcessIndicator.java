// Stand-in for IntelliJ's com.intellij.openapi.progress.impl.BackgroundableProcessIndicator (not in
// kotlin-compiler): the progress indicator of a background task; the host shows no status bar, so it
// only carries the task's title as its text.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.Task;

import org.jetbrains.annotations.NotNull;

public class BackgroundableProcessIndicator extends EmptyProgressIndicator {
    public BackgroundableProcessIndicator(@NotNull Task.Backgroundable task) {
        setText(task.getTitle());
    }
}
