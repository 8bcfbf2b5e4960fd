/*
 * Rejects an attribute name that another attribute of the entity, or a pending new one, already
 * uses. The edited bean itself is excluded by identity, and names are compared case-sensitively.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class UniqueNameValidator extends AbstractStringValidatorExt {

    final AttributePropertiesPanel editor;

    public UniqueNameValidator(AttributePropertiesPanel editor, String message) {
        super(message);
        this.editor = editor;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        for (EntityAttribute att : editor.entity.getAttributes()) {
            if (att != editor.attributeItem.getBean() && att.getName().equals(value))
                return false;
        }

        // A pending attribute counts only while it is not yet in the entity, because entity
        // attributes were already checked above.
        for(EntityAttribute attribute : editor.newAttrs) {
            if(editor.attributeItem.getBean() != attribute
                    && attribute.getName().equals(value)
                    && editor.entity.getAttribute(attribute.getName()) == null) {
                return false;
            }
        }
        return true;
    }

}
