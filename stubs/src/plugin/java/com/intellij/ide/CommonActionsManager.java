// Stand-in for IntelliJ's com.intellij.ide.CommonActionsManager (not in kotlin-compiler): the
// "expand all" and "collapse all" actions of a tree, which expand or collapse each of its rows.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

public class CommonActionsManager {
    private static final CommonActionsManager INSTANCE = new CommonActionsManager();

    public static CommonActionsManager getInstance() {
        return INSTANCE;
    }

    @NotNull
    public AnAction createExpandAllHeaderAction(@NotNull JTree tree) {
        return new AnAction(IdeBundle.message("action.expand.all")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    tree.expandRow(i);
                }
            }
        };
    }

    @NotNull
    public AnAction createCollapseAllHeaderAction(@NotNull JTree tree) {
        return new AnAction(IdeBundle.message("action.collapse.all")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                    tree.collapseRow(i);
                }
            }
        };
    }
}
