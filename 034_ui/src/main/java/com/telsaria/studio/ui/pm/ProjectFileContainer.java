/*
 * Filesystem container that lets an item be expanded only when it has children that pass the
 * container's filter; the dialog reference is only stored.
 */
package com.telsaria.studio.ui.pm;

import com.vaadin.data.util.FilesystemContainer;

import java.io.File;

class ProjectFileContainer extends FilesystemContainer {
    final DownloadDescriptorDialog window;

    ProjectFileContainer(DownloadDescriptorDialog window, File file) {
        super(file);
        this.window = window;
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        return !getChildren(itemId).isEmpty();
    }
}
