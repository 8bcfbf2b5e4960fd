// Stand-in for IntelliJ's com.intellij.ui.AutoScrollToSourceHandler (not in kotlin-compiler): once
// installed on a tree, each selection change calls the code's scrollToSource while its auto-scroll mode
// is on; its toggle action flips that mode.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTree;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public abstract class AutoScrollToSourceHandler {
    protected abstract boolean isAutoScrollMode();

    protected abstract void setAutoScrollMode(boolean state);

    public void install(@NotNull JTree tree) {
        tree.addTreeSelectionListener(e -> {
            if (isAutoScrollMode()) {
                scrollToSource(tree);
            }
        });
    }

    protected void scrollToSource(@NotNull Component tree) {
    }

    @NotNull
    public AnAction createToggleAction() {
        return new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                setAutoScrollMode(!isAutoScrollMode());
            }
        };
    }
}
