/*
 * Lists the kinds of edit applied to entity XML config files, and tells metadata kinds apart from
 * persistence kinds.
 */
package com.telsaria.studio.backend.entitydesigner;

enum ConfigUpdateType {
    PERSISTENCE,
    PERSISTENCE_REMOVAL,
    METADATA_NOT_LAST,
    METADATA_LAST;

    final boolean isMetadata() {
        return this == METADATA_NOT_LAST || this == METADATA_LAST; }
}
