/*
 * Enumerates four java.util collection types as TypeInfo constants, each built from a package, a
 * class name and a label. The qualified name is joined when asked for, and two static finders look
 * a constant up by class name or by label.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum CollectionType implements TypeInfo {

    Set("java.util", "Set", "Set"),
    /**
     * List carries the label "List".
     */
    List("java.util", "List", "List"),
    LinkedHashSet("java.util", "LinkedHashSet", "LinkedHashSet"),
    Collection("java.util", "Collection", "Collection");

    CollectionType(String packageName, String className, String label) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
    }

    /**
     * Joins package and class with a dot, e.g. Set gives "java.util.Set".
     */
    @Override
    public String getFqn() {
        return packageName + "." + className;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getLabel() {
        return label;
    }

    private String packageName;
    private String className;
    private String label;

    /**
     * Scans the constants in declaration order and returns the first exact, case-sensitive match.
     * It returns null when nothing matches, including for a null argument.
     */
    @Nullable
    public static CollectionType findByClassName(String className) {
        for (CollectionType collectionType : values())
            if (collectionType.getClassName().equals(className)) {
                return collectionType;
            }
        return null;
    }

    @Nullable
    public static CollectionType findByLabel(String label) {
        for (CollectionType collectionType : values())
            if (collectionType.getLabel().equals(label)) {
                return collectionType;
            }
        return null;
    }
}
