package com.telsaria.studio.ui.migration;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

/**
 * Accepts any entry whose full path ends with metadata.xml, so a name like app-metadata.xml
 * matches too.
 */
class MetadataFileFilter implements DirectoryStream.Filter<Path> {

    final Migration51 migration;

    MetadataFileFilter(Migration51 migration) {
        this.migration = migration;
    }

    @Override
    public boolean accept(Path entry) {
        return entry.toString().endsWith("metadata.xml");
    }
}
