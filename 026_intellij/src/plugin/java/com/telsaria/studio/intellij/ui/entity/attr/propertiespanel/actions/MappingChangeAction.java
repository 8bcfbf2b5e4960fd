/*
 * On a mapping type change, updates soft-delete handling in the panel and the go-to button on the
 * type field. A datatype mapping hides the button. Other mappings show it disabled for an existing
 * attribute and leave it unchanged for a new one.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.actionSystem.impl.ActionButton;

public class MappingChangeAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityModel entity;
    private final boolean isNewAttr;


    public MappingChangeAction(AttributePropertiesPanel panel, AttributeForm props, EntityModel entity, boolean isNewAttr) {
        this.panel = panel;
        this.props = props;
        this.entity = entity;
        this.isNewAttr = isNewAttr;
    }

    @Override
    public void fire(String propertyName) {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue(propertyName);


        // Runs before the button lookup, so soft-delete is updated even when the type field has no
        // go-to button.
        panel.changeSoftDelete(entity.isSoftDeleteEx(), mappingType);

        SFieldWithActions typeFieldWithActions = props.getFieldNN("type");
        ActionButton btn = typeFieldWithActions.getActionButton(GoToRelatedAction.ID);
        // If the type field has no go-to action, there is nothing to toggle.
        if (btn == null)
            return;

        if (mappingType == EntityAttribute.MappingType.DATATYPE) {
            btn.setVisible(false);
        } else {
            if (!isNewAttr) {
                btn.setVisible(true);
                btn.setEnabled(false);
            }
        }
    }
}
