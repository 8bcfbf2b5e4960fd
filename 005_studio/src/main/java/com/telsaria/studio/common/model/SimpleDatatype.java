package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;

/**
 * Datatype given by its package, class name and label, e.g. a type read from an attribute's
 * source that is none of the basic datatypes.
 */
public class SimpleDatatype implements Datatype {

    private String packageName;
    private String className;
    private String label;

    public SimpleDatatype() {
    }

    public SimpleDatatype(String packageName, String className, String label) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    /**
     * An empty package gives just the class name.
     */
    @Override
    public String getFqn() {
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className))
            return className;
        return packageName + "." + className;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
