/*
 * Guava predicate that accepts an entity attribute whose name equals the given name exactly; case
 * counts.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.EntityAttribute;

import javax.annotation.Nullable;

final class NameMatchPredicate implements Predicate<EntityAttribute> {
    final String name;

    NameMatchPredicate(String name) {
        this.name = name;
    }

    public boolean matchesName(@Nullable EntityAttribute metaProperty) {
        // A null name never matches, because equals with a null argument returns false.
        return metaProperty.getName().equals(name);
    }

    @Override
    public boolean apply(@Nullable EntityAttribute input) {
        return matchesName(input);
    }
}
