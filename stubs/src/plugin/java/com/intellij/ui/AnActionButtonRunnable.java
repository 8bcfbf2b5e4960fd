// Stand-in for IntelliJ's com.intellij.ui.AnActionButtonRunnable (not in kotlin-compiler): the code's
// handler that a ToolbarDecorator button runs when pressed.
package com.intellij.ui;

public interface AnActionButtonRunnable {
    void run(AnActionButton button);
}
