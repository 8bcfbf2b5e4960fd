/*
 * Kinds of navigator entries. NavigationItem.toString gives some of them fixed captions and shows
 * the lower-cased name for the rest.
 */
package com.telsaria.studio.ui.app;

public enum NavigationType {
    ENTITY,
    VIEW,
    SCREEN,
    ENUM,
    SERVICES,
    ENTITY_LISTENER,
    TRANSACTION_LISTENER,
    NEW_ITEM,
    TASK,
    MENU,
    MAIN_MENU,
    PROJECT_PROPERTIES,
    DB_MANAGER,
    DEPLOYMENT_SETTINGS,
    APP_COMPONENT_DESCRIPTOR,
    POLYMER_COMPONENT,
    REST_QUERY,
    MESSAGES_PACK,
    THEME_VARIABLES,
    APP_PROPERTIES
}
