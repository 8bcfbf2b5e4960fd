/*
 * Describes java.lang.Character as a TypeInfo with a fixed package, class name, qualified name and
 * label. The private constructor limits creation to the shared INSTANCE, and ordering compares
 * qualified names.
 */
package com.telsaria.studio.common.model;

import org.apache.commons.lang.ObjectUtils;

public class CharacterType implements TypeInfo, Comparable {

    public static CharacterType INSTANCE = new CharacterType();

    @Override
    public String getPackageName() {
        return "java.lang";
    }

    @Override
    public String getClassName() {
        return "Character";
    }

    @Override
    public String getFqn() {
        return "java.lang.Character";
    }

    @Override
    public String getLabel() {
        return "Character";
    }

    private CharacterType() {
    }

    /**
     * ObjectUtils.compare orders null before any string, and this side's qualified name is never
     * null.
     */
    public int compareByFqn(TypeInfo other) {
        return ObjectUtils.compare(getFqn(), other.getFqn());
    }

    @Override
    public int compareTo(Object other) {
        return compareByFqn((TypeInfo) other);
    }
}
