// Stand-in for IntelliJ's com.intellij.ui.CheckboxTreeAdapter (not in kotlin-compiler): a CheckboxTree
// listener with an empty method for the code to override.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class CheckboxTreeAdapter implements CheckboxTreeListener {
    @Override
    public void nodeStateChanged(@NotNull CheckedTreeNode node) {
    }
}
