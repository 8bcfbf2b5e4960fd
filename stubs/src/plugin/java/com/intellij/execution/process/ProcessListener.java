// Stand-in for IntelliJ's com.intellij.execution.process.ProcessListener (not in kotlin-compiler):
// what a ProcessHandler tells its listeners (the console attached to it): start, text, end.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public interface ProcessListener {
    default void startNotified(@NotNull ProcessEvent event) {
    }

    default void processTerminated(@NotNull ProcessEvent event) {
    }

    default void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
    }
}
