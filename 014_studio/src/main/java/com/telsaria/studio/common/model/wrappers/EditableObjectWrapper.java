/*
 * Holds one entity attribute fixed at construction and hands it back unchanged, so templates can
 * reach the attribute through a single accessor.
 */
package com.telsaria.studio.common.model.wrappers;

import com.telsaria.studio.common.model.EntityAttribute;

public class EditableObjectWrapper {
    private final EntityAttribute editableObject;

    public EditableObjectWrapper(EntityAttribute editableObject) {
        this.editableObject = editableObject;
    }

    public EntityAttribute getEditableObject() {
        return editableObject;
    }
}
