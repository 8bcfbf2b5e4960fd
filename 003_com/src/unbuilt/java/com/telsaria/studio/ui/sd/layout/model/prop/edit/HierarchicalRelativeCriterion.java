/*
 * Decides server-side whether a drop in the field group editor's tree table is allowed. The drag
 * must come from the editor's own table as a data-bound transfer and target a different, non-null
 * row. When a multi-row selection includes the dragged row, those rows must share one parent and
 * must not include the target. A MIDDLE drop is refused onto a field row or when the dragged row
 * is a column, and a root row may not be dropped onto a child row.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.container2.HierarchicalOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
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
        HierarchicalOrderContainer container = (HierarchicalOrderContainer) editor.container;
        Transferable transferable = dragEvent.getTransferable();
        if ((transferable.getSourceComponent() != editor.table) || (!(transferable instanceof DataBoundTransferable))) {
            return false;
        }

        DataBoundTransferable t = (DataBoundTransferable) transferable;
        AbstractSelect.AbstractSelectTargetDetails dropData = (AbstractSelect.AbstractSelectTargetDetails) dragEvent.getTargetDetails();

        Object fieldOnDrop = dropData.getItemIdOver();
        Object fieldOnDrag = t.getItemId();
        Set selectValue = (Set) editor.table.getValue();

        // These checks apply only when the dragged row belongs to a selection of more than one
        // row.
        if (selectValue.size() > 1) {
            if (selectValue.contains(fieldOnDrag)) {
                if (selectValue.contains(fieldOnDrop)) {
                    return false;
                }
                Set<Object> sourceParentIds = new HashSet<>();
                // The string null stands for the root level, so all root rows count as a single
                // parent in the set.
                String nullStub = "null";
                for (Object id : selectValue) {
                    Object parentId = container.getParent(id);
                    if (parentId != null) {
                        sourceParentIds.add(parentId);
                    } else {
                        sourceParentIds.add(nullStub);
                    }
                }
                if (sourceParentIds.size() > 1) {
                    return false;
                }
            }
        }
        
        // MIDDLE means onto the row itself. It is allowed only when a field is dropped onto a
        // column row.
        if (VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation()) && fieldOnDrop != null) {
            boolean current = container.getItem(fieldOnDrop).getItemProperty("_ITEM_").getValue() instanceof FieldGroupField;
            boolean target = container.getItem(fieldOnDrag).getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn;
            if (current || target) {
                return false;
            }
        }

        if (fieldOnDrag.equals(fieldOnDrop) || fieldOnDrop == null) {
            return false;
        }
        // Root rows, whether columns or loose fields, cannot be dropped onto a field inside a
        // column.
        if ((container.getParent(fieldOnDrag) == null) && (container.getParent(fieldOnDrop) != null)) {
            return false;
        }
        return true;
    }
}
