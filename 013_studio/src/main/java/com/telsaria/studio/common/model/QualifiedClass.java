/*
 * Describes a class by package name, simple class name and display label, and orders instances by
 * the fully qualified name built from the first two.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import org.apache.commons.lang.ObjectUtils;

public class QualifiedClass implements ClassIdentity, Comparable{

    private String packageName;

    private String className;

    private String label;

    public QualifiedClass() {
    }

    public QualifiedClass(String packageName, String className, String label) {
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
        // Package "com.acme" and class "Order" give "com.acme.Order". A null or empty package, or
        // a null or empty class name, returns className unchanged, and that may itself be null.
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

    public int compareByFqn(ClassIdentity clazz) {
        // ObjectUtils.compare sorts a null name before any non-null one, so a null on either side
        // does not throw here.
        return ObjectUtils.compare(getFqn(), clazz.getFqn());
    }

    @Override
    public int compareTo(Object o) {
        // The unchecked cast means an argument that is not a ClassIdentity throws
        // ClassCastException.
        return compareByFqn((ClassIdentity)o);
    }
}
