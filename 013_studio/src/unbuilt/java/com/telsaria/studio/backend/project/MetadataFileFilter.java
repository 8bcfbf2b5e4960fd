/*
 * Directory filter that accepts only entries whose full path string ends in "metadata.xml"; the
 * store passed in is kept but not used by the test.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

class MetadataFileFilter implements DirectoryStream.Filter<Path> {

    final ProjectStore context;

    MetadataFileFilter(ProjectStore ctx) {
        this.context = ctx;
    }

    @Override
    public boolean accept(Path entry) {
        // The test runs on the whole path text, so "x-metadata.xml" matches too, while
        // "Metadata.xml" does not.
        return entry.toString().endsWith("metadata.xml");
    }
}
