/*
 * Builds a ClassReference from the package name, class name and label of a ClassIdentity.
 */
package com.telsaria.studio.common.model;

public class PackagedClassLabel extends ClassReference {
    public PackagedClassLabel(ClassIdentity classInfo) {
        super(classInfo.getPackageName(), classInfo.getClassName(), classInfo.getLabel());
    }
}
