// Stand-in for IntelliJ's com.intellij.ui.CheckboxTreeListener (not in kotlin-compiler): the code's
// handler for a node of a CheckboxTree being checked or unchecked.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public interface CheckboxTreeListener {
    void nodeStateChanged(@NotNull CheckedTreeNode node);
}
