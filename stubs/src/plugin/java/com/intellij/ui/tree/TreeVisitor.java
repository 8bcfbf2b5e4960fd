// Stand-in for IntelliJ's com.intellij.ui.tree.TreeVisitor (not in kotlin-compiler): the code's decision,
// for each tree path visited, whether to go on into its children or skip them.
package com.intellij.ui.tree;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

public interface TreeVisitor {
    enum Action {
        CONTINUE, SKIP_CHILDREN
    }

    @NotNull
    Action visit(@NotNull TreePath path);
}
