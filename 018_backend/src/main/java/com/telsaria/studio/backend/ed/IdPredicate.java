/*
 * Guava predicate that accepts an entity attribute only when it is non-null and marked as an id.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.EntityAttribute;

import javax.annotation.Nullable;

class IdPredicate implements Predicate<EntityAttribute> {
    @Override
    public boolean apply(@Nullable EntityAttribute entityAttr) {
        // A null attribute returns false instead of throwing, so nulls are simply rejected.
        return entityAttr != null && entityAttr.isId();
    }
}
