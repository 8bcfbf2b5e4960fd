/*
 * Confirmation handler that, once the user agrees, deletes the chosen path and reloads the browse
 * window's tree; a declined dialog does nothing.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.common.CloseListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class DeleteFolderConfirmListener implements CloseListener {

    final File file;
    final WorkspaceBrowseWindow window;

    DeleteFolderConfirmListener(WorkspaceBrowseWindow window, File file) {
        this.window = window;
        this.file = file;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            try {
                // deleteIfExists ignores a path that is already gone but fails on a non-empty
                // directory. That IOException is rethrown unchecked, and the tree reload below is
                // then skipped.
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            window.reloadRoots();
        }
    }
}
