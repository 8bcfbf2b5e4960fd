/*
 * Toolbar button that shifts the selected rows of a list one place up or down. The direction is
 * fixed when the button is built, and the platform's ListUtil helpers do both the move and the
 * enabled check.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.ListUtil;
import com.intellij.ui.components.JBList;

import org.jetbrains.annotations.NotNull;

class MoveAction extends DumbAwareActionButton {
    private JBList list;
    /**
     * True moves rows toward the top; it also picks the arrow icon.
     */
    private boolean up;

    MoveAction(JBList list, boolean up) {
        super(null, up ? AllIcons.Actions.MoveUp : AllIcons.Actions.MoveDown);
        this.list = list;
        this.up = up;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (up) {
            ListUtil.moveSelectedItemsUp(list);
        } else {
            ListUtil.moveSelectedItemsDown(list);
        }
    }

    @Override
    public boolean isEnabled() {
        return up ? ListUtil.canMoveSelectedItemsUp(list) : ListUtil.canMoveSelectedItemsDown(list);
    }
}
