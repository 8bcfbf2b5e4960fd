/*
 * Rejects an attribute name already used elsewhere. It checks the other attributes of the panel's
 * entity, and then the attributes held in the panel's "entities" list that the entity itself does
 * not contain. The attribute being edited is skipped in both checks, so keeping its own name
 * passes.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.validation.base.ValidatedTextField;

class NameUniquenessValidator extends ValidatedTextField {
    final AttributePropertiesPanel panel;

    public NameUniquenessValidator(AttributePropertiesPanel panel, String s) {
        super(s);
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        // The comparison is by identity against the bound bean, so only the attribute being edited
        // is excluded.
        for (Attribute attribute : panel.entity.getAttributes()) {
            if (attribute != panel.attributeItem.getBean()) {
                if (attribute.getName().equals(s)) {
                    return false;
                }
            }
        }
        // A name found in this list counts as taken only when findAttribute on the entity returns
        // null for it.
        for (Attribute ancestorRef : panel.entities) {
            if (panel.attributeItem.getBean() != ancestorRef) {
                if (ancestorRef.getName().equals(s)) {
                    if (panel.entity.findAttribute(ancestorRef.getName()) == null)
                        return false;
                }
            }
        }

        return true;
    }
}
