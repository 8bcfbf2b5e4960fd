/*
 * A TypeInfo whose package, class, fully qualified name and label are all the fixed string
 * "unknown". INSTANCE gives one shared object for callers to reuse.
 */
package com.telsaria.studio.common.model;

public class UnknownClassInfo implements TypeInfo {

    public static final UnknownClassInfo INSTANCE = new UnknownClassInfo();

    @Override
    public String getPackageName() {
        return "unknown";
    }

    @Override
    public String getClassName() {
        return "unknown";
    }

    @Override
    public String getFqn() {
        return "unknown";
    }

    @Override
    public String getLabel() {
        return "unknown";
    }
}
