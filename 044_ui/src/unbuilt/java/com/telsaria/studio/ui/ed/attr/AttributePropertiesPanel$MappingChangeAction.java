package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;

/**
 * if mapping type is DATATYPE remove "go to" action from "Type" field,
 * otherwise add it (disabled) for existing attributes
 *
 */
class AttributePropertiesPanel$MappingChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        MappingType mappingType = (MappingType) ds.getValue();
        // Soft delete handling is recomputed on every mapping change.
        panel.changeSoftDelete(panel.entity.isSoftDeleteEx(), mappingType);

        LookupPickerField typeField = (LookupPickerField) panel.props.getField("type");
        if (mappingType == MappingType.DATATYPE) {
            typeField.removeAction("goTo");
        } else if (!panel.isNewAttr) {
            if (typeField.getAction("goTo") == null) {
                typeField.addAction(panel.goToRelatedAction);
                Button button = ((LookupPickerField) panel.props.getField("type")).getActionButton("goTo");
                if (button != null)
                    button.setEnabled(false);
            }
        }
    }
}
