/*
 * Maps an entity attribute to its name, for use as a selector function.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.common.model.EntityAttribute

object AttributeNameSelector: (EntityAttribute) -> String {
    override fun invoke(attribute: EntityAttribute): String {
        return attribute.name
    }
}
