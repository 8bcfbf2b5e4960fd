package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.ConfirmCallback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Creates a subdirectory from the entered name and selects it in the tree. Returns true in every
 * case, including an empty name.
 */
class DirectoryCreateListener implements ConfirmCallback {

    final Path directory;
    final DirectoryChooser tree;

    DirectoryCreateListener(DirectoryChooser tree, Path directory) {
        this.tree = tree;
        this.directory = directory;
    }

    @Override
    public boolean onConfirm(String name) {
        if (!Strings.isNullOrEmpty(name)) {
            // Example: /work with name "a/b" gives /work/a/b. createDirectories creates both
            // levels.
            Path path = Paths.get(directory.toString(), name);
            // An existing directory is not recreated but is still selected. An IOException is
            // rethrown unchecked.
            if (!Files.exists(path)) {
                try {
                    Files.createDirectories(path);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // The tree is refreshed before selection so the new directory has a node. The parent
            // is then expanded before the new one.
            tree.refresh();

            tree.directoryTree.setValue(path.toFile());
            tree.directoryTree.expandItem(directory.toFile());
            tree.directoryTree.expandItem(path.toFile());
        }
        return true;
    }
}
