/*
 * Maps each kind of generated artifact to a package suffix; several kinds share one suffix, such
 * as ENTITY and ENUM, which both give "entity".
 */
package com.telsaria.studio.intellij.util;

public enum CubaDefaultPackagesUtil$PackageType {
    ENTITY("entity"), ENUM("entity"), SERVICE("service"), COMPONENT("core"), CORE_INTEGRATION_TEST("core"), WEB_INTEGRATION_TEST("web"),
    ROLE("core.role"), CONFIG("config"), JMX_BEAN("jmx"), ENTITY_LISTENER("listeners");

    String postfix;

    CubaDefaultPackagesUtil$PackageType(String postfix) {
        this.postfix = postfix;
    }

    public String getPostfix() {
        return postfix;
    }
}
