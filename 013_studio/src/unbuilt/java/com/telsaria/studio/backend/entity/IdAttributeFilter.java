/*
 * A Guava predicate that accepts only non-null attributes marked as identifiers; null input
 * returns false.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.MetaPropertyInfo;

import javax.annotation.Nullable;

class IdAttributeFilter implements Predicate<MetaPropertyInfo> {

    @Override
    public boolean apply(@Nullable MetaPropertyInfo attribute) {
        return attribute != null && attribute.isId();
    }
}
