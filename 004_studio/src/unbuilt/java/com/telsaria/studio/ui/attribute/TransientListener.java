/*
 * Applies the transient checkbox. Checking it refreshes required fields, blanks the column and
 * refreshes mapping types. Unchecking it after a transient state restores mapping types and
 * defaults and clears the meta-property flag. The new state is then stored on $host.bean.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class TransientListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    TransientListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        Boolean isChecked = (Boolean) property.getValue();
        Attribute transientAttribute = (Attribute) $host.beanItem.getBean();
        boolean changeValue = isChecked;
        if (changeValue) {
            $host.updateRequiredFields();
            FormHelper.setPropertyValue($host.attributeForm.getField("column"), "");
            $host.refreshMappingTypes();
        } else {
            // $host.bean still holds the previous state here, because it is updated only at the
            // end. This branch therefore runs only on a real change from transient to
            // non-transient.
            if ($host.bean.isTransient()) { // it was changed
                $host.refreshMappingTypes();
                $host.setDefaultValues();
                transientAttribute.setMetaProperty(false);
            }
        }
        $host.bean.setTransient(changeValue);
    }
}
