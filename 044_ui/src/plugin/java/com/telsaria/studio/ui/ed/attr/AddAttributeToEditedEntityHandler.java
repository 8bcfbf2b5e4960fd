/*
 * Callback that receives an attribute to add to the entity being edited.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

public interface AddAttributeToEditedEntityHandler {
    void addAttribute(EntityAttribute attribute);
}
