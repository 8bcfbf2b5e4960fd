/*
 * File-system container for the browse tree that offers an expand marker only for items that
 * currently have children.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.data.util.FilesystemContainer;

import java.io.File;

public class DirectoryContainer extends FilesystemContainer {
    final WorkspaceBrowseWindow window;

    public DirectoryContainer(WorkspaceBrowseWindow window, File file) {
        super(file);
        this.window = window;
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // An empty directory therefore shows as a leaf with nothing to expand.
        return !getChildren(itemId).isEmpty();
    }
}
