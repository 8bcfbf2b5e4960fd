/*
 * For a new attribute whose cardinality is many-to-many or one-to-many, sets the owner field to
 * true on each change of the watched property. The field is locked when the attribute's type is
 * embedded and unlocked otherwise; existing attributes and other cardinalities are left alone.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.embedded.EmbeddedType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class OwnerListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    OwnerListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (!panel.newAttribute) {
            return;
        }

        Attribute attribute = (Attribute) panel.beanItem.getBean();
        // for attribute with cardinality M:N and 1:N owner af attribute must be true
        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY ||
                attribute.getCardinality() == Cardinality.ONE_TO_MANY) {
            // The true value is written before the read-only state is decided for this call.
            FormHelper.setPropertyValue(panel.bindingForm.getField("owner"), true);
            // cannot change owner value with embedded value
            if (attribute.getType() != null && attribute.getType() instanceof EmbeddedType) {
                panel.bindingForm.getField("owner").setReadOnly(true);
            } else {
                // Unlocking here undoes a lock left by an earlier embedded type.
                panel.bindingForm.getField("owner").setReadOnly(false);
            }
        }
    }
}
