/*
 * Kinds of search entries; declaration order is also their sort order.
 */
package com.telsaria.studio.ui.app;

public enum ItemType {
    ENTITY,
    SCREEN,
    ENUM,
    SERVICES,
    VIEW,
    LISTENER,
    NEW_ITEM,
    TASK,
    MENU,
    MAIN_MENU,
    PROJECT_PROPERTIES,
    DB_MANAGER
}
