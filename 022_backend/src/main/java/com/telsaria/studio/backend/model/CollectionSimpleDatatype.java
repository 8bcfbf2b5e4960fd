/*
 * Describes a datatype that is a collection of a simple element type. The element's package and
 * class name answer the Datatype getters. The collection's own package and class are kept apart
 * and exposed through separate getters. Ordering goes by fully qualified element name.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.MigrateHelper;

import org.jetbrains.annotations.NotNull;

public class CollectionSimpleDatatype implements Datatype, Comparable<Datatype> {

    private final String typePackageName;
    private final String typeClassName;
    private final String collectionPackageName;
    private final String collectionClassName;

    public CollectionSimpleDatatype(String typePackageName, String typeClassName,
                                    String collectionPackageName, String collectionClassName) {

        this.typePackageName = typePackageName;
        this.typeClassName = typeClassName;
        this.collectionPackageName = collectionPackageName;
        this.collectionClassName = collectionClassName;
    }

    @Override
    public String getPackageName() {
        return typePackageName;
    }

    @Override
    public String getClassName() {
        return typeClassName;
    }

    public String getCollectionPackageName() {
        return collectionPackageName;
    }

    public String getCollectionClassName() {
        return collectionClassName;
    }

    @Override
    public String getFqn() {
        // With typePackageName "java.lang" and typeClassName "String" the result is
        // "java.lang.String". If either part is null or empty, only the class name is returned,
        // which itself may be null or empty.
        if (Strings.isNullOrEmpty(typePackageName) || Strings.isNullOrEmpty(typeClassName))
            return typeClassName;
        return typePackageName + "." + typeClassName;
    }

    @Override
    public String getLabel() {
        // The label is always empty, whatever the element or collection type.
        return "";
    }

    @Override
    public int compareTo(@NotNull Datatype o) {
        // The comparison uses only the element type's fully qualified names, so two instances with
        // the same element type but different collection classes compare as equal here.
        return MigrateHelper.compare(getFqn(), o.getFqn());
    }
}
