/*
 * Filesystem container for the folder tree whose items get an expand arrow only when they have
 * children under the container's filter.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.data.util.FilesystemContainer;

import java.io.File;

class DirectoryOnlyContainer extends FilesystemContainer {
    final FolderBrowseWindow owner;

    DirectoryOnlyContainer(FolderBrowseWindow owner, File rootFile) {
        super(rootFile);
        this.owner = owner;
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        return !getChildren(itemId).isEmpty();
    }
}
