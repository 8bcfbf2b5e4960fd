/*
 * Guava predicate over meta properties that accepts only those whose isEmbedded returns true; the
 * lookup passed to the constructor is kept in the declaring field.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.MetaProperty;

import javax.annotation.Nullable;

class EmbeddedPredicate implements Predicate<MetaProperty> {
    final BaseEntityLookup declaring;

    EmbeddedPredicate(BaseEntityLookup declaring) {
        this.declaring = declaring;
    }

    public boolean isEmbeddedEntity(@Nullable MetaProperty metaProperty) {
        return metaProperty != null && metaProperty.isEmbedded();
    }

    @Override
    public boolean apply(@Nullable MetaProperty input) {
        // Input is a MetaProperty; null never matches.
        return isEmbeddedEntity(input);
    }
}
