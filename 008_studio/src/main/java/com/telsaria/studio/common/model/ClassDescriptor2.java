/*
 * Describes a class by package name, simple class name and display label. It builds a fully
 * qualified name from the first two fields. That name is used both for toString and for ordering
 * through compareTo and compareByFqn.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import org.apache.commons.lang.ObjectUtils;

public class ClassDescriptor2 implements TypeInfo, Comparable {

    private String packageName;
    private String className;
    private String label;

    public ClassDescriptor2() {
    }

    public ClassDescriptor2(String packageName, String className, String label) {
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

    @Override
    public String getFqn() {
        // If either part is null or empty, the result is the class name alone. For example,
        // package "a.b" with class "C" gives "a.b.C", an empty package with "C" gives "C", and a
        // null class name gives null whatever the package is.
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className)) {
            return className;
        } else {
            return packageName + '.' + className;
        }
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return getFqn();
    }

    public int compareByFqn(TypeInfo other) {
        // ObjectUtils.compare from commons-lang ranks null below any non-null value, so a
        // descriptor with a null fully qualified name sorts first.
        return ObjectUtils.compare(getFqn(), other.getFqn());
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast to TypeInfo, so comparing with any other type throws
        // ClassCastException, and a null argument throws NullPointerException.
        return compareByFqn((TypeInfo) o);
    }
}
