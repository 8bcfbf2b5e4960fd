/*
 * Deletes one file once the user confirms, then reloads the browse window's tree so the entry
 * disappears.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.telsaria.studio.ui.common.ConfirmListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DeleteFileOnConfirm implements ConfirmListener {
    final File file;
    final WorkspaceBrowseWindow window;

    public DeleteFileOnConfirm(WorkspaceBrowseWindow window, File file) {
        this.window = window;
        this.file = file;
    }

    @Override
    public void onClose(boolean value) {
        if (value) {
            try {
                // deleteIfExists treats a file that is already gone as success; a non-empty
                // directory throws, and the rethrow below skips the tree refresh.
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            window.refreshTree();
        }
    }
}
