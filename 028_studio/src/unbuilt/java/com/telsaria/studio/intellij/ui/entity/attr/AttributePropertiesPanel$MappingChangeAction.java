/*
 * Reacts to a new mapping type in two steps: it refreshes the soft-delete settings, then adjusts
 * the go-to button beside the type field.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.actionSystem.impl.ActionButton;

class AttributePropertiesPanel$MappingChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        EntityAttribute$MappingType mappingType = (EntityAttribute$MappingType) panel.props.getPropertyValue(targetPropertyId);

        // The entity's current soft-delete state is passed along with the new mapping type, so the
        // soft-delete settings are refreshed before the button logic, even when there is no
        // button.
        panel.changeSoftDelete(panel.entity.isSoftDeleteEx(), mappingType);

        ActionButton typeGotoAction = ((SFieldWithActions) panel.props.getField("type")).getActionButton("goTo");
        if (typeGotoAction == null) {
            return;
        }

        if (mappingType == EntityAttribute$MappingType.DATATYPE) {
            typeGotoAction.setVisible(false);
        } else {
            // For a new attribute the button's state is left as it was. For an existing one, any
            // non-datatype mapping shows the button but keeps it disabled.
            if (!panel.isNewAttr) {
                typeGotoAction.setVisible(true);
                typeGotoAction.setEnabled(false);
            }
        }
    }
}
