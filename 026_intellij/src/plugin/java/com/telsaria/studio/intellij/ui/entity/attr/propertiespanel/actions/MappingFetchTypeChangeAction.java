/*
 * Derives the fetch type from the mapping type. Datatype, enum, embedded and null mappings clear
 * it, while association and composition default it to lazy only when the attribute has none yet,
 * so a value already chosen is kept.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

public class MappingFetchTypeChangeAction implements PropertyAction {

    private final EntityAttributeBean attributeItem;
    private final AttributeForm props;


    public MappingFetchTypeChangeAction(EntityAttributeBean attributeItem, AttributeForm props) {
        this.attributeItem = attributeItem;
        this.props = props;
    }

    @Override
    public void fire(String propertyName) {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue(propertyName);

        if (mappingType == null) {
            props.setPropertyValue("fetchType", null);
            return;
        }

        // Mapping types not listed in the switch leave the fetch type unchanged.
        switch (mappingType) {
            case DATATYPE:
            case ENUM:
            case EMBEDDED:
                props.setPropertyValue("fetchType", null);
                break;
            case ASSOCIATION:
            case COMPOSITION:
                // Checks the attribute bean rather than the form field to decide whether to apply
                // the default.
                if (attributeItem.getFetchType() == null) {
                    props.setPropertyValue("fetchType", EntityAttribute.FetchType.LAZY);
                }
                break;
        }
    }

}
