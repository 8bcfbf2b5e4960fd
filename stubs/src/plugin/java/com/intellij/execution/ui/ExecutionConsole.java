// Stand-in for IntelliJ's com.intellij.execution.ui.ExecutionConsole (not in kotlin-compiler): the
// component that shows a run's output.
package com.intellij.execution.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface ExecutionConsole {
    @NotNull
    JComponent getComponent();
}
