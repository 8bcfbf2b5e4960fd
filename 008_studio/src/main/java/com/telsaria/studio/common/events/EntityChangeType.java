/*
 * Names two kinds of change to an entity: modification and deletion.
 */
package com.telsaria.studio.common.events;

public enum  EntityChangeType {
    MODIFY,
    DELETE
}
