/*
 * Rewrites references to a component id after that id is renamed. The editor passes in the old and
 * new id, and each visited component whose reference matches the old id gets the new one written
 * through the editor's change manager. Which references are checked depends on the kind of
 * component being edited: action holders update action strings, and tables update the table
 * buttons and filters that point at them.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.vaadin.ui.Component;

import org.apache.commons.lang.StringUtils;

class IdDependencyVisitor implements ModelHelper.ComponentVisitor {
    final Object prevId;
    final Object currId;
    final TabularPropertiesEditor editor;

    IdDependencyVisitor(TabularPropertiesEditor tabularPropertiesEditor, Object prevId, Object currId) {
        editor = tabularPropertiesEditor;
        this.prevId = prevId;
        this.currId = currId;
    }

    @Override
    public void visit(Component aComponent) {
        // The branches are exclusive and chosen by the edited component first, so once one
        // condition matches, the others are not tried for that visited component.
        if (editor.component instanceof GuiComponent.ActionsHolder
                && aComponent instanceof GuiComponent.ActionOwner) {
            String action = ((GuiComponent.ActionOwner) aComponent).getAction();
            if (action != null && action.startsWith(prevId + ".")) {
                // Only the part before the first dot is replaced. With prevId table1 and currId
                // orders, table1.create becomes orders.create. A blank new id clears the action to
                // null.
                String newAction = StringUtils.isBlank((String) currId) ? null : currId + action.substring(action.indexOf('.'));
                editor.changeManager.setComponentProperty(aComponent, GuiComponentProperties.ACTION, newAction);
            }
        } else if (editor.component instanceof Table && aComponent instanceof TableButton) {
            String forTable = ((TableButton) aComponent).getForTable();
            // This needs an exact match on the old id, and the new id is written as is.
            if (forTable != null && forTable.equals(prevId)) {
                editor.changeManager.setComponentProperty(aComponent, GuiComponentProperties.TABLE_BUTTON_FOR_TABLE, currId);
            }
        } else if (editor.component instanceof Table && aComponent instanceof Filter) {
            String applyTo = ((Filter) aComponent).getApplyTo();
            if (applyTo != null && applyTo.equals(prevId)) {
                editor.changeManager.setComponentProperty(aComponent, GuiComponentProperties.FILTER_APPLY_TO, currId);
            }
        }
    }
}
