/*
 * Toolbar button that moves the selected strings from one list to another and then saves one list
 * through the owning panel. The selected items are removed from the source, added to the target,
 * and the source selection moves to where the first selected item was. When the target is the
 * panel's available-attributes list, that list is rebuilt in sorted order without duplicates.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.components.JBList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class AttributesSelectionPanel$MoveFromListAction extends DumbAwareActionButton {
    private JBList<String> leftList;
    private JBList<String> rightList;
    private JBList<String> listToSave;
    final AttributesSelectionPanel attributesSelectionPanel;

    AttributesSelectionPanel$MoveFromListAction(AttributesSelectionPanel attributesSelectionPanel, Icon icon, JBList leftList, JBList rightList, JBList listToSave) {
        super("", icon);
        this.attributesSelectionPanel = attributesSelectionPanel;
        this.leftList = leftList;
        this.rightList = rightList;
        this.listToSave = listToSave;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        int[] indices = leftList.getSelectedIndices();
        if (indices.length == 0) {
            return;
        }
        int minSelection = leftList.getMinSelectionIndex();
        List<String> values = leftList.getSelectedValuesList();
        CollectionListModel<String> leftModel = (CollectionListModel<String>) leftList.getModel();
        // Removes items from the highest index down so that earlier removals don't shift later
        // ones; for indices 1 and 3, it removes 3 first and then 1.
        IntStreamEx.of(indices).reverseSorted().forEachOrdered(leftModel::remove);
        CollectionListModel<String> rightModel = (CollectionListModel<String>) rightList.getModel();
        if (rightList == attributesSelectionPanel.availableAttributesList) {
            // the available attributes list is kept sorted, its selection is restored
            Set<String> set = new TreeSet<>(rightModel.getItems());
            java.util.List<String> selection = rightList.getSelectedValuesList();
            rightModel.removeAll();
            set.addAll(values);
            rightModel.add(new ArrayList<>(set));
            // The previous selection is looked up by value, because the rebuild changed the
            // indices.
            rightList.setSelectedIndices(StreamEx.of(selection).mapToInt(rightModel::getElementIndex).toArray());
        } else {
            // Other targets keep their existing order and get the values appended in order,
            // skipping any already present.
            rightModel.add(StreamEx.of(values)
                    .filter(v -> !rightModel.contains(v))
                    .toList());
        }
        // For example, if items 3 and 4 of five are moved, two items remain and index 1 is
        // selected.
        if (leftList.getItemsCount() > minSelection) {
            leftList.setSelectedIndex(minSelection);
        } else {
            leftList.setSelectedIndex(leftList.getItemsCount() - 1);
        }
        this.attributesSelectionPanel.saveSelection(listToSave);
    }

    @Override
    public boolean isEnabled() {
        return leftList.getSelectedIndex() >= 0;
    }
}
