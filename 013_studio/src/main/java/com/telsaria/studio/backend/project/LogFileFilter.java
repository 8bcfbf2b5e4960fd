/*
 * Accepts any file name ending in ".log" or ".txt"; the test is case-sensitive and ignores the
 * directory argument.
 */
package com.telsaria.studio.backend.project;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter {
    final TomcatLogsLister parent;

    LogFileFilter(TomcatLogsLister parent) {
        this.parent = parent;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".log") || name.endsWith(".txt");
    }
}
