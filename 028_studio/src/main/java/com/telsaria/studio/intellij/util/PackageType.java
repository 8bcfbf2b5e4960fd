/*
 * Pairs each kind of code element with a short package postfix string.
 */
package com.telsaria.studio.intellij.util;

public enum PackageType {
    ENTITY("entity"),
    /**
     * ENUM shares the postfix of ENTITY.
     */
    ENUM("entity"),
    SERVICE("service"),
    COMPONENT("core"),
    CONFIG("config"),
    JMX_BEAN("jmx"),
    ENTITY_LISTENER("listener");

    String postfix;

    PackageType(String postfix) {
        this.postfix = postfix;
    }
}
