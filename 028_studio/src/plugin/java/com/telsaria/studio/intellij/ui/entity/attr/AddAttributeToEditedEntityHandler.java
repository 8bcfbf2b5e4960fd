/*
 * Declares the callback that receives an attribute added to the entity being edited.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

public interface AddAttributeToEditedEntityHandler {
    void addAttribute(EntityAttribute attribute);
}
