/*
 * Holds shared string constants: configuration property names, a REST API package name, the Spring
 * context XML namespace, and fully qualified class and package names.
 */
package com.telsaria.studio.common;

public class ConfigKeys {

    public static final String LOCALE_SELECT_VISIBLE_PROPERTY = "cuba.localeSelectVisible";

    public static final String DISPATCHER_CONFIG_PROPERTY = "cuba.dispatcherSpringContextConfig";
    public static final String REST_API_PACKAGE = "com.telsaria.cuba.restapi";

    public static final String SPRING_CONTEXT_NAMESPACE = "http://www.springframework.org/schema/context";

    public static final String METADATA_CONFIG_PROPERTY = "cuba.metadataConfig";

    public static final String ENTITY_CLASS_NAME = "com.telsaria.cuba.core.entity.Entity";
    public static final String COMPONENT_CLASS_NAME = "com.telsaria.cuba.gui.components.Component";

    public static final String CUBA_PACKAGE = "com.telsaria.cuba";
}
