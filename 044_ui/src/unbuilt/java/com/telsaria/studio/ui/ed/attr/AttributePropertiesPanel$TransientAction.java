package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;

/**
 * Reconfigures the form when the "transient" checkbox changes
 *
 */
class AttributePropertiesPanel$TransientAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$TransientAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        Boolean isTransient = (Boolean) ds.getValue();
        EntityAttribute attrBean = panel.attributeItem.getBean();
        if (!(attrBean instanceof EntityAttributeModel)) {
            return;
        }

        // Transient attributes have no column, so column and columnDefinition are cleared and the
        // attribute becomes a meta property.
        if (isTransient) {
            panel.initTransientForm();
            FormHelper.setPropertyValue(panel.props.getField("column"), "");
            FormHelper.setPropertyValue(panel.props.getField("columnDefinition"), "");
            panel.initMappingTypes();
            ((EntityAttributeModel) attrBean).setMetaProperty(true);
        } else if (panel.attributePrev.isTransient()) {
            panel.initMappingTypes();
            panel.initDefaultAttrs();
            ((EntityAttributeModel) attrBean).setMetaProperty(false);
            FormHelper.setPropertyValue(panel.props.getField("createField"), true);
        }
        // Must run after the branches above, which read the old transient state.
        panel.attributePrev.setTransient(isTransient);

        AbstractSelect collectionType = (AbstractSelect) panel.props.getField("collectionType");
        // LinkedHashSet is offered as a collection type only for transient fields.
        if (panel.isTransientField()) {
            collectionType.addItem(CollectionDatatype.LinkedHashSet);
        } else {
            collectionType.removeItem(CollectionDatatype.LinkedHashSet);
        }
    }
}
