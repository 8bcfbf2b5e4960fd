package com.telsaria.studio.backend.editor;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.MetaProperty;

import javax.annotation.Nullable;

/**
 * Matches properties whose name equals the given one exactly, including case.
 */
final class NameMatchPredicate implements Predicate<MetaProperty> {
    final String name;

    NameMatchPredicate(String name) {
        this.name = name;
    }

    public boolean matchesName(@Nullable MetaProperty metaProperty) {
        return metaProperty.getName().equals(name);
    }

    @Override
    public boolean apply(@Nullable Object input) {
        // Input must be a MetaProperty; anything else fails the cast.
        return matchesName((MetaProperty) input);
    }
}
