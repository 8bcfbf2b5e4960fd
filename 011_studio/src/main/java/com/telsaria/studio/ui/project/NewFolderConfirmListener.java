/*
 * Creates a user-named folder under a base path, then selects and expands it in the browse tree.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.InputDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class NewFolderConfirmListener implements InputDialog.Listener {
    final Path path;
    final WorkspaceBrowseWindow window;

    NewFolderConfirmListener(WorkspaceBrowseWindow window, Path path) {
        this.window = window;
        this.path = path;
    }

    @Override
    public boolean onConfirm(String folderName) {
        // A null or empty name does nothing, yet the method still returns true.
        if (!Strings.isNullOrEmpty(folderName)) {
            Path newDir = Paths.get(path.toString(), folderName);
            if (!Files.exists(newDir)) {
                try {
                    // Missing parents are created too, so the name a/b under /ws makes /ws/a/b; an
                    // IOException skips the tree update.
                    Files.createDirectories(newDir);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // Reloading first makes the new folder an item that the tree can select.
            this.window.refreshTree();
            this.window.tree.setValue(newDir.toFile());
            this.window.tree.expandItem(path.toFile());
            this.window.tree.expandItem(newDir.toFile());
        }
        return true;
    }
}
