/*
 * Refreshes the choices in the type combo box when a related property changes, and keeps the
 * current type if it is still offered. The box is refilled only when the loaded list differs from
 * its current elements.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class TypesReloadAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    /**
     * The property this instance is bound to; only the value owner changes its behavior.
     */
    private final String targetPropertyId;

    public TypesReloadAction (AttributePropertiesPanel panel, AttributeForm props, String targetPropertyId) {
        this.panel = panel;
        this.props = props;
        this.targetPropertyId = targetPropertyId;
    }

    @Override
    public void fire (String propertyId) {
        Object mappingType = props.getPropertyValue("mappingType");

        // Does nothing for a transient field with no mapping type, or when bound to owner while
        // the mapping type is not composition.
        if ((panel.isTransientField() && mappingType == null)
                || ("owner".equals(targetPropertyId) && mappingType != EntityAttribute.MappingType.COMPOSITION)) {
            return;
        }

        List types = new ArrayList<>(panel.loadTypes());

        // The type field is an SFieldWithActions wrapper, so the inner combo box is unwrapped to
        // edit its elements.
        FormTypeComboBox comboBox = (FormTypeComboBox) ((SFieldWithActions)props.getFieldNN("type")).getField();

        // Captured before the box is cleared, so the previous selection can be restored
        // afterwards.
        Datatype actualType = props.getPropertyValue("type");
        props.setVisibleField("type", true);

        // isEqualCollection compares elements with their counts regardless of order, so a
        // reordered but equal list does not trigger a reload.
        if (CollectionUtils.isEqualCollection(types, comboBox.getElements())) {
            return;
        }

        comboBox.removeAllElements();
        comboBox.addElements(types);

        // If the old type is no longer offered, the type is set to null, so the user must pick
        // again.
        if (types.contains(actualType)) {
            props.setPropertyValue("type", actualType);
        } else {
            props.setPropertyValue("type", null);
        }
    }
}
