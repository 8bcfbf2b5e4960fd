package com.telsaria.studio.backend.model;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Collection kinds offered for collection attributes; in each constant the label equals the class
 * name.
 */
public enum Datatypes$CollectionDatatype {

    Set("java.util", "Set", "Set"),

    List("java.util", "List", "List"),

    Collection("java.util", "Collection", "Collection"),

    LinkedHashSet("java.util", "LinkedHashSet", "LinkedHashSet");

    private String packageName;
    private String className;
    private String label;

    Datatypes$CollectionDatatype(String packageName, String className, String label) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
    }

    /**
     * No blank check here: every constant has the "java.util" package, e.g. "java.util.Set".
     */
    public String getFqn() {
        return packageName + "." + className;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getLabel() {
        return label;
    }

    @Nullable
    public static Datatypes$CollectionDatatype getByClassname(String classname) {
        for (Datatypes$CollectionDatatype d : values()) {
            if (d.getClassName().equals(classname)) {
                return d;
            }
        }
        return null;
    }


    @Nullable
    public static Datatypes$CollectionDatatype getByLabel(String label) {
        for (Datatypes$CollectionDatatype d : values()) {
            if (d.getLabel().equals(label)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Entity references get all four kinds; other types leave out LinkedHashSet. The returned
     * lists are fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static List<Datatypes$CollectionDatatype> getTypes(boolean isEntityReferenceType) {
        if (isEntityReferenceType)
            return Arrays.asList(values());

        return Arrays.asList(
                Set,
                List,
                Collection);
    }
}
