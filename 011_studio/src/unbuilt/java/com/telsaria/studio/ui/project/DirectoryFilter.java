/*
 * Filters a directory listing down to subdirectories, dropping dot-named entries and dropping
 * hidden ones unless they are listed as allowed.
 */
package com.telsaria.studio.ui.project;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

class DirectoryFilter implements FilenameFilter {
    final List allowedDirs;
    final WorkspaceBrowseWindow window;

    DirectoryFilter(WorkspaceBrowseWindow window, List allowedDirs) {
        this.window = window;
        this.allowedDirs = allowedDirs;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (name.startsWith(".")) {
            return false;
        }
        File fileToAccept = new File(dir, name);
        // allowedDirs is checked with equals, so a hidden folder passes only if an equal File is
        // listed; dot names fail earlier regardless.
        return fileToAccept.isDirectory() && (allowedDirs.contains(fileToAccept) || !fileToAccept.isHidden());
    }
}
