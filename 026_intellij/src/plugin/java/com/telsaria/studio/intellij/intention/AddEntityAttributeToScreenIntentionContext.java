/*
 * Carries the result of AddEntityAttributeToScreenIntention.searchContext to invoke: the resolved
 * entity, its attribute and the non-empty collection of screen containers that can take it. The
 * package-private fields are set once in the constructor.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collection;

class AddEntityAttributeToScreenIntentionContext {

    Entity entity;
    EntityAttribute entityAttribute;
    Collection<AttributesContainerInfo> possibleContainers;

    AddEntityAttributeToScreenIntentionContext(Entity entity, EntityAttribute entityAttribute,
                                               Collection<AttributesContainerInfo> possibleContainers) {
        this.entityAttribute = entityAttribute;
        this.entity = entity;
        this.possibleContainers = possibleContainers;
    }
}
