package com.telsaria.studio.ui.sd.layout.model.baseprop;

/**
 * The kind of value a component property of the screen designer holds, which picks its editor.
 */
public enum StudioPropertyType {
    AUTO,
    BEAN_REF,
    BOOLEAN,
    CHARACTER,
    COLLECTION_DATACONTAINER_REF,
    COLLECTION_DATASOURCE_REF,
    COMPONENT_ID,
    COMPONENT_REF,
    CSS_CLASSNAME_LIST,
    DATACONTAINER_REF,
    DATALOADER_REF,
    DATASOURCE_REF,
    DATATYPE_ID,
    DATE,
    DATE_TIME,
    DOUBLE,
    ENTITY_CLASS,
    ENTITY_NAME,
    ENUMERATION,
    FLOAT,
    ICON_ID,
    INTEGER,
    JAVA_CLASS_NAME,
    JPA_QUERY,
    LOCALIZED_STRING,
    LONG,
    PROPERTY_PATH_REF,
    PROPERTY_REF,
    SCREEN_CLASS_NAME,
    SCREEN_ID,
    SHORTCUT,
    SIZE,
    STRING,
    TIME
}
