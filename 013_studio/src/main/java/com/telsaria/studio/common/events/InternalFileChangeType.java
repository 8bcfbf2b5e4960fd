/*
 * The two change kinds an InternalFileChangeEvent can carry: modify or delete.
 */
package com.telsaria.studio.common.events;

public enum InternalFileChangeType {
    MODIFY, DELETE;
}
