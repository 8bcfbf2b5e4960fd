/*
 * Names a class by package and simple name plus a display label, builds the fully qualified name
 * on demand and sorts by it.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import org.apache.commons.lang.ObjectUtils;

public class ClassReference implements ClassIdentity, Comparable {

    private String packageName;
    private String className;
    private String label;

    public ClassReference() {
    }

    public ClassReference(String packageName, String className, String label) {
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
        // When either part is null or empty, only the simple name is returned. Package "com.acme"
        // with class "Order" gives "com.acme.Order", a null package gives "Order", and a null
        // class gives null.
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className))
            return className;
        return packageName + '.' + className;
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

    public int compareByFqn(ClassIdentity e) {
        // Commons Lang compare treats null as smaller, so references whose fully qualified name is
        // null sort first.
        return ObjectUtils.compare(getFqn(), e.getFqn());
    }

    @Override
    public int compareTo(Object o) {
        return compareByFqn((ClassIdentity) o);
    }
}
