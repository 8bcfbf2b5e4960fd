/*
 * Directory-stream filter that accepts entries whose full path string ends with "metadata.xml", so
 * a name such as "app-metadata.xml" also matches.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

class MetadataFileFilter implements DirectoryStream.Filter<Path> {

    final ProjectStore projectRegistry;

    MetadataFileFilter(ProjectStore projectRegistry) {
        this.projectRegistry = projectRegistry;
    }

    @Override
    public boolean accept(Path entry) {
        return entry.toString().endsWith("metadata.xml");
    }
}
