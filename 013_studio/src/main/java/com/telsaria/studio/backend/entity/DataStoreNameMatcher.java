/*
 * A Guava predicate that accepts an attribute only when its name equals, exactly and
 * case-sensitively, the name given at construction. apply delegates to matchesName, so both entry
 * points give the same answer.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Attribute;

import javax.annotation.Nullable;

final class DataStoreNameMatcher implements Predicate<Attribute> {
    final String expectedName;

    DataStoreNameMatcher(String expectedName) {
        this.expectedName = expectedName;
    }

    public boolean matchesName(@Nullable Attribute metaPropertyInfo) {
        return metaPropertyInfo.getName().equals(this.expectedName);
    }

    @Override
    public boolean apply(@Nullable Attribute metaPropertyInfo) {
        return matchesName(metaPropertyInfo);
    }
}
