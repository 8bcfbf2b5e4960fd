package com.telsaria.studio.backend.editor;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.MetaProperty;

import javax.annotation.Nullable;

/**
 * Matches id properties. Null input never matches; a non-MetaProperty fails the cast.
 */
class IdPredicate implements Predicate<MetaProperty> {

    public boolean isIdProperty(@Nullable MetaProperty metaProperty) {
        return metaProperty != null && metaProperty.isId();
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return isIdProperty((MetaProperty) input);
    }
}
