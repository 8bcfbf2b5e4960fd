/*
 * Confirm-dialog callback that, on a yes, deletes the given file if it exists and rebuilds the
 * owner's tree; a no changes nothing.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.common.ConfirmListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class DeleteFolderCloseListener implements ConfirmListener {
    final File file;
    final FolderBrowseWindow owner;

    DeleteFolderCloseListener(FolderBrowseWindow owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            try {
                // Failures, such as a directory that is not empty, come out as unchecked
                // exceptions.
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            owner.refreshTree();
        }
    }
}
