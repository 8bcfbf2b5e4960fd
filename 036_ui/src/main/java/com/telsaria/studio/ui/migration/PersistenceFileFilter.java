package com.telsaria.studio.ui.migration;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts any file whose name ends with persistence.xml, so a name like app-persistence.xml
 * matches too.
 */
class PersistenceFileFilter implements FileFilter {

    final Migration54 migration;

    PersistenceFileFilter(Migration54 migration) {
        this.migration = migration;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith("persistence.xml");
    }
}
