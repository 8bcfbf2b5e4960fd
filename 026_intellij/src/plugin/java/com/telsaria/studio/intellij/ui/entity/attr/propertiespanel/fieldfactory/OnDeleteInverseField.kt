/*
 * Same delete-policy combo as OnDeleteField, but its hint is worded for the inverse side of the
 * relation.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel

class OnDeleteInverseField (
        valueModel: FormValueModel,
        entity: Entity,
        secondEntityModel: FormValueModel
)
    : OnDeleteField(valueModel, entity, secondEntityModel) {

    /**
     * Keeps the parent's default of the current selection and is what the parent's listeners call;
     * it uses only fields the parent has already set.
     */
    override fun updateHint(selected: EntityAttribute.DeletePolicy?) {
        hint.setText(EntityAttribute.DeletePolicy.getHintInverseKey(
                selected,
                entity.className,
                (secondEntityModel.value as? Entity)?.className))
    }

}
