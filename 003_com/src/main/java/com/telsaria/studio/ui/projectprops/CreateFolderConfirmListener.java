/*
 * Takes the name typed in the new-folder dialog, creates that folder under the stored parent path,
 * then rebuilds the owner's tree and selects and expands the new folder.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.InputDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class CreateFolderConfirmListener implements InputDialog.Listener {
    final Path path;
    final FolderBrowseWindow owner;

    CreateFolderConfirmListener(FolderBrowseWindow owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public boolean onConfirm(String confirmedText) {
        // A null or empty name does nothing, but the method still returns true.
        if (!Strings.isNullOrEmpty(confirmedText)) {
            Path newFolderPath = Paths.get(path.toString(), confirmedText);
            // An existing folder is left alone and still gets selected; createDirectories also
            // makes missing intermediate folders, e.g. for a name like a/b.
            if (!Files.exists(newFolderPath)) {
                try {
                    Files.createDirectories(newFolderPath);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // The refresh comes first, so the new folder is an item in the tree before it is
            // selected.
            owner.refreshTree();
            owner.fileTree.setValue(newFolderPath.toFile());
            owner.fileTree.expandItem(path.toFile());
            owner.fileTree.expandItem(newFolderPath.toFile());
        }

        return true;
    }
}
