/*
 * Decides on the server which drops the field group editor's tree table accepts, reading the
 * editor's container, table and selection. It rejects drags from other components or without a
 * data-bound transferable, and multi-row drags that land on a selected row or whose selected rows
 * have different parents. It also rejects MIDDLE drops onto nothing, onto a field, or of a column;
 * drops onto the dragged row or onto empty space; and a root row dropped onto a child row.
 * Everything else is accepted, and the editor's drop handler relies on these checks.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.util.HierarchicalContainerEx;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractSelect;

import java.util.HashSet;
import java.util.Set;

class HierarchicalRelativeCriterion extends ServerSideCriterion {

    final FieldGroupFieldsEditor editor;

    HierarchicalRelativeCriterion(FieldGroupFieldsEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        HierarchicalContainerEx container = (HierarchicalContainerEx) editor.container;

        // Only on this table
        if(dragEvent.getTransferable().getSourceComponent() != editor.table){
            return false;
        }
        // Check if it is data bound and has a tree node associated
        if (!(dragEvent.getTransferable() instanceof DataBoundTransferable)){
            return false;
        }

        DataBoundTransferable transferable =
                (DataBoundTransferable) dragEvent.getTransferable();

        AbstractSelect.AbstractSelectTargetDetails dropData =
                (AbstractSelect.AbstractSelectTargetDetails) dragEvent
                        .getTargetDetails();
        Object attemptedParentId = dropData.getItemIdOver();
        Object draggedItemId = transferable.getItemId();
        Set selectedItemIds = (Set) editor.table.getValue();
        // All selected rows move only when the dragged row is part of a multi-selection, so only
        // then must they share a parent.
        if(selectedItemIds.size() > 1 && selectedItemIds.contains(draggedItemId)){
            if(selectedItemIds.contains(attemptedParentId)){
                return false;
            }
            // Все выбранные элементы должны иметь общего родителя
            Set<Object> collect = new HashSet<>();
            // Represents "no parent" in the set, so root rows form one group; a root row selected
            // with a field of column 0 gives two entries and is rejected.
            String helper = "null";
            for(Object selectedId : selectedItemIds) {
                Object parent = container.getParent(selectedId);
                if(parent != null) {
                    collect.add(parent);
                }else {
                    collect.add(helper);
                }
            }

            if(collect.size() > 1) {
                return false;
            }

        }
        Object dragOverTarget = dropData.getItemIdOver();

        if(VerticalDropLocation.MIDDLE.equals(((AbstractSelect.AbstractSelectTargetDetails)dragEvent.getTargetDetails()).getDropLocation()) &&
                (dragOverTarget == null || container.getItem(dragOverTarget).getItemProperty("_ITEM_").getValue() instanceof FieldGroupField ||
                container.getItem(draggedItemId).getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn)){
            return false;
        }
        if (draggedItemId.equals(dragOverTarget)) {
            return false;
        }

        if(dragOverTarget == null){
            return false;
        }

        // A root row, whether column or loose field, may not be dropped onto a field inside a
        // column.
        if(container.getParent(draggedItemId) == null && container.getParent(dragOverTarget) != null){
            return false;
        }

        return true;
    }
}
