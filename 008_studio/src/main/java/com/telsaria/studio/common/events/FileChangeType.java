/*
 * Kinds of file change: creation, deletion, modification, or an unknown kind.
 */
package com.telsaria.studio.common.events;

public enum FileChangeType {
    CREATE, DELETE, MODIFY, UNKNOWN
}
