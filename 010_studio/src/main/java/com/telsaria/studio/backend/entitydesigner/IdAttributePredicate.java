/*
 * Guava predicate that accepts entity attributes marked as identifiers, answering false for a null
 * attribute.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.EntityAttribute;

import javax.annotation.Nullable;

class IdAttributePredicate implements Predicate<EntityAttribute> {

    public boolean isId(@Nullable EntityAttribute input) {
        return input != null && input.isId();
    }

    @Override
    public boolean apply(@Nullable EntityAttribute input) {
        return isId(input);
    }

}
