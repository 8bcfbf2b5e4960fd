/*
 * Classifies an editor change as persistence, persistence removal or metadata, where isMetadata
 * groups both metadata kinds.
 */
package com.telsaria.studio.backend.editor;

enum ChangeType {

    PERSISTENCE,
    PERSISTENCE_REMOVAL,
    METADATA_NOT_LAST,
    METADATA_LAST;

    final boolean isMetadata() {
        return this == METADATA_NOT_LAST || this == METADATA_LAST;
    }
}
