/*
 * Toolbar button that moves the selected strings from one list into another, then has the owning
 * panel save one of the lists. Both lists must use CollectionListModel, since their models are
 * cast to it. After the move, the selection stays near the removed position so that repeated
 * clicks keep moving rows.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.components.JBList;

import java.util.List;

import javax.swing.Icon;

import one.util.streamex.IntStreamEx;

import org.jetbrains.annotations.NotNull;

class MoveFromListAction extends DumbAwareActionButton {
    final AttributesSelectionPanel owner;
    private JBList<String> leftList;
    private JBList<String> rightList;
    private JBList<String> listToSave;

    MoveFromListAction(AttributesSelectionPanel owner,
                       @NotNull Icon icon,
                       @NotNull JBList leftList,
                       @NotNull JBList rightList,
                       @NotNull JBList listToSave) {
        super(null, icon);
        this.owner = owner;
        this.leftList = leftList;
        this.rightList = rightList;
        this.listToSave = listToSave;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        int[] selectedIndices = leftList.getSelectedIndices();
        if (selectedIndices.length == 0) {
            return;
        }

        int minIndex = leftList.getMinSelectionIndex();

        List<String> selection = leftList.getSelectedValuesList();

        CollectionListModel<String> inList = (CollectionListModel<String>) leftList.getModel();
        // Rows are removed from the highest index down so the lower indices stay valid; removing
        // in ascending order would shift later rows and delete the wrong items.
        IntStreamEx.of(selectedIndices).reverseSorted().forEachOrdered(inList::remove);

        CollectionListModel<String> outList = (CollectionListModel<String>) rightList.getModel();
        outList.add(selection);

        // dont clear selection, unless there's none left (instead select similar position)
        if (leftList.getItemsCount() > minIndex) {
            leftList.setSelectedIndex(minIndex);
        } else {
            // For example, selecting the last two of five rows gives minIndex 3; three rows
            // remain, so row 2, the new last row, is selected; an emptied list passes -1.
            leftList.setSelectedIndex(leftList.getItemsCount() - 1);
        }
        owner.saveSelection(listToSave);
    }

    @Override
    public boolean isEnabled() {
        return leftList.getSelectedIndex() >= 0;
    }
}
