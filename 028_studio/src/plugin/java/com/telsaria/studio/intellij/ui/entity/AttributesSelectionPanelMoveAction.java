/*
 * Moves the highlighted items of one list up or down by one position, then calls the panel's
 * saveSelection so the new order is kept.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.ListUtil;
import com.intellij.ui.components.JBList;

import org.jetbrains.annotations.NotNull;

class AttributesSelectionPanelMoveAction extends DumbAwareActionButton {
    private JBList<String> list;
    private boolean up;
    private final AttributesSelectionPanel panel;

    AttributesSelectionPanelMoveAction(AttributesSelectionPanel panel,
                                       JBList list,
                                       boolean up) {
        super(null, up ? AllIcons.Actions.MoveUp : AllIcons.Actions.MoveDown);

        this.panel = panel;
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
        panel.saveSelection(list);
    }

    @Override
    public boolean isEnabled() {
        // Follows ListUtil's can-move check, so the button is disabled when ListUtil reports that
        // the selection cannot move that way, for example at the top when moving up.
        return up ? ListUtil.canMoveSelectedItemsUp(list) : ListUtil.canMoveSelectedItemsDown(list);
    }
}
