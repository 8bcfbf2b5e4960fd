/*
 * The four change kinds for FileChangeEvent: create, delete, modify or unknown.
 */
package com.telsaria.studio.common.events;

public enum  FileChangeType {
    CREATE, DELETE, MODIFY, UNKNOWN;
}
