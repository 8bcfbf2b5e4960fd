/*
 * Guava predicate that accepts entity attributes marked as embedded. A null attribute is rejected
 * rather than causing an exception.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Predicate;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.EntityAttribute;

import javax.annotation.Nullable;

public class EmbeddedAttributePredicate implements Predicate<EntityAttribute> {

    /**
     * Stored from the constructor; the shown methods do not read it.
     */
    final EntityDesignHelper helper;

    public EmbeddedAttributePredicate(EntityDesignHelper helper) {
        this.helper = helper;
    }

    /**
     * Null counts as not embedded, so filtering a collection with gaps does not throw.
     */
    public boolean isEmbedded(@Nullable EntityAttribute input) {
        return input != null && input.isEmbedded();
    }

    @Override
    public boolean apply(@Nullable EntityAttribute input) {
        return isEmbedded(input);
    }
}
