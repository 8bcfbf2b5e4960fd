/*
 * Name filter for the folder tree that keeps directories only, rejects names starting with a dot,
 * and rejects other hidden entries unless they are filesystem roots.
 */
package com.telsaria.studio.ui.projectprops;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

class RootDirectoryFilter implements FilenameFilter {
    final List roots;
    final FolderBrowseWindow owner;

    RootDirectoryFilter(FolderBrowseWindow owner, List roots) {
        this.owner = owner;
        this.roots = roots;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (name.startsWith(".")) {
            return false;
        }

        File file = new File(dir, name);
        return file.isDirectory()
                && (roots.contains(file) || !file.isHidden());             //skip hidden but always show roots
    }
}
