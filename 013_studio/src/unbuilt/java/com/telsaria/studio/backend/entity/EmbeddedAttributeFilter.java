/*
 * A Guava predicate that keeps only non-null attributes flagged as embedded; null input yields
 * false instead of throwing.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.MetaPropertyInfo;

import javax.annotation.Nullable;

class EmbeddedAttributeFilter implements Predicate<MetaPropertyInfo> {
    final EntityUtils2 owner;

    EmbeddedAttributeFilter(EntityUtils2 owner) {
        this.owner = owner;
    }

    @Override
    public boolean apply(@Nullable MetaPropertyInfo attribute) {
        return attribute != null && attribute.isEmbedded();
    }
}
