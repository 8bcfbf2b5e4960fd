/*
 * Moves the saved workspace path one level up from the path in a text field and persists the
 * config.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.Config;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ParentDirectoryListener implements Button.ClickListener {
    private final Config chooser;
    private final TextField pathField;
    public ParentDirectoryListener(Config chooser, TextField pathField) {
        this.chooser = chooser;
        this.pathField = pathField;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        // Example: /home/u/ws saves /home/u; a root or single-name path has no parent, so nothing
        // is saved. A null value becomes the text "null".
        Path path = Paths.get(String.valueOf(pathField.getValue()));
        if (path.getParent() != null) {
            chooser.setWorkspacePath(path.getParent().toString());
            chooser.save();
        }
    }
}
