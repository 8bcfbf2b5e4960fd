/*
 * Guava predicate that accepts an entity attribute only when its isId method returns true.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.EntityAttribute;

import javax.annotation.Nullable;

/**
 * Matches id attributes. Null input never matches.
 */
class IdPredicate implements Predicate<EntityAttribute> {

    public boolean isIdProperty(@Nullable EntityAttribute metaProperty) {
        return metaProperty != null && metaProperty.isId();
    }

    @Override
    public boolean apply(@Nullable EntityAttribute input) {
        return isIdProperty(input);
    }
}
