/*
 * Handles confirmation of the new-folder dialog in the workspace browser: it creates the named
 * directory under a fixed parent, refreshes the tree, then selects and expands the new entry.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DirectoryCreateListener implements InputDialog.Listener {

    final Path directory;
    final WorkspaceBrowseWindow tree;

    public DirectoryCreateListener(WorkspaceBrowseWindow tree, Path directory) {
        this.tree = tree;
        this.directory = directory;
    }

    @Override
    public boolean onConfirm(String name) {
        // A null or empty name skips all work but still returns true.
        if (!Strings.isNullOrEmpty(name)) {
            // With parent /ws and name a/b this gives /ws/a/b, and createDirectories makes any
            // missing levels.
            Path path = Paths.get(directory.toString(), name);
            if (!Files.exists(path)) {
                try {
                    Files.createDirectories(path);
                } catch (IOException e) {
                    // A failed creation is rethrown unchecked, so the tree is neither refreshed
                    // nor changed.
                    throw new RuntimeException(e);
                }
            }
            tree.refreshTree();

            tree.tree.setValue(path.toFile());
            tree.tree.expandItem(directory.toFile());
            tree.tree.expandItem(path.toFile());
        }
        return true;
    }
}
