/*
 * Moves the highlighted items from a source list to the end of a target list, then calls the
 * panel's saveSelection with a separately given list. leftList is always the source and rightList
 * the target, whatever their place on screen. After the move a selection is kept in the source
 * list, so repeated clicks can keep moving items.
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

class AttributesSelectionPanelMoveFromListAction extends DumbAwareActionButton {
    private JBList<String> leftList;
    private JBList<String> rightList;
    private JBList<String> listToSave;
    private final AttributesSelectionPanel panel;

    AttributesSelectionPanelMoveFromListAction(AttributesSelectionPanel panel,
                                               @NotNull Icon icon,
                                               @NotNull JBList leftList,
                                               @NotNull JBList rightList,
                                               @NotNull JBList listToSave) {
        super(null, icon);

        this.panel = panel;
        this.leftList = leftList;
        this.rightList = rightList;
        this.listToSave = listToSave;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        int[] itemsIndex = leftList.getSelectedIndices();
        if (itemsIndex.length == 0) {
            return;
        }
        // The lowest removed index and the values, in ascending order, are read before removal
        // changes the model.
        int minIndex = leftList.getMinSelectionIndex();
        List values = leftList.getSelectedValuesList();

        CollectionListModel leftListModel = (CollectionListModel) leftList.getModel();
        // remove from the end so the remaining indices stay valid
        IntStreamEx.of(itemsIndex)
                .reverseSorted()
                .forEachOrdered(leftListModel::remove);
        ((CollectionListModel) rightList.getModel()).add(values);

        // Reselects the item that slid into the first removed position, or the last item if that
        // position is past the end. For [a, b, c, d] with c and d moved, two items remain, so
        // index 1 (b) is selected.
        if (leftList.getItemsCount() > minIndex) {
            leftList.setSelectedIndex(minIndex);
        } else {
            leftList.setSelectedIndex(leftList.getItemsCount() - 1);
        }

        panel.saveSelection(listToSave);
    }

    @Override
    public boolean isEnabled() {
        // Enabled whenever at least one item is selected in the source list.
        return leftList.getSelectedIndex() >= 0;
    }
}
