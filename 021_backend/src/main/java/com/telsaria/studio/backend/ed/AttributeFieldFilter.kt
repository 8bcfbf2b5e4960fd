/*
 * Accepts an attribute only when it is not transient and is marked as a create field.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.common.model.EntityAttribute

object AttributeFieldFilter: (EntityAttribute) -> Boolean {
    override fun invoke(attribute: EntityAttribute): Boolean {
        return  !attribute.isTransient && attribute.isCreateField
    }
}
