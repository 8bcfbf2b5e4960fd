/*
 * Filename filter for browsing the workspace that lets through directories only, hiding
 * dot-prefixed names and hidden directories unless they are in an allowed list.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class DirectoryFilter implements FilenameFilter {

    final List allowedDirectories;
    final WorkspaceBrowseWindow owner;

    public DirectoryFilter(WorkspaceBrowseWindow owner, List allowedDirectories) {
        this.owner = owner;
        this.allowedDirectories = allowedDirectories;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Names starting with a dot are rejected before any other check, even if that directory is
        // in the allowed list.
        if (name.startsWith(".")) {
            return false;
        }
        File file = new File(dir, name);
        // The allowed list is checked by File equality against dir plus name, so only a hidden
        // directory given by that same path gets through; plain files always fail.
        return file.isDirectory()
                && (this.allowedDirectories.contains(file) || !file.isHidden());
    }
}
