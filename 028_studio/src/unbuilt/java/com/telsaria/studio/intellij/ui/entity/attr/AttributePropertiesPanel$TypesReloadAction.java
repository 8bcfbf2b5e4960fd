/*
 * Reloads the list of selectable types when a watched property changes, keeping the selected type
 * when the new list still offers it. The reload is skipped for a transient field with no mapping
 * type. When the action was built for the owner property, it is also skipped unless the mapping
 * type is composition.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

class AttributePropertiesPanel$TypesReloadAction implements PropertyAction {
    private String targetPropertyId;
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$TypesReloadAction(AttributePropertiesPanel panel, String targetPropertyId) {
        this.panel = panel;
        this.targetPropertyId = targetPropertyId;
    }

    @Override
    public void fire(String srcPropertyId) {
        Object mappingType = panel.props.getPropertyValue("mappingType");
        if ((panel.isTransientField() && mappingType == null)
                || ("owner".equals(targetPropertyId) && mappingType != EntityAttribute$MappingType.COMPOSITION)) {
            return;
        }

        List newModel = new ArrayList<>(panel.loadTypes());
        FormTypeComboBox type = (FormTypeComboBox) ((SFieldWithActions) panel.props.getField("type")).getField();
        Datatype prevModelSelected = (Datatype) panel.props.getPropertyValue("type");

        // The type field is made visible whenever the reload is not skipped, even if the list
        // turns out unchanged.
        panel.props.setVisibleField("type", true);

        // isEqualCollection ignores order but counts duplicates. A reordered but otherwise equal
        // list therefore leaves the combo and its selection untouched.
        boolean isModelModified = !CollectionUtils.isEqualCollection(newModel, type.getElements());

        if (isModelModified) {
            type.removeAllElements();
            type.addElements(newModel);
            // The previously selected type is put back if the rebuilt list offers it; otherwise
            // the selection is cleared to null.
            if (type.containsElement(prevModelSelected)) {
                panel.props.setPropertyValue("type", prevModelSelected);
            } else {
                panel.props.setPropertyValue("type", null);
            }
        }
    }
}
