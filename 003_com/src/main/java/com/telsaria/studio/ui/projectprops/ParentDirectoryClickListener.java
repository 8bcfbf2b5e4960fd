/*
 * Takes the path text from a field, sets the workspace path in the config to that path's parent
 * directory and saves the config.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Config;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ParentDirectoryClickListener implements Button.ClickListener {

    private final Config workspace;
    private final TextField pathField;

    public ParentDirectoryClickListener(Config workspace, TextField pathField) {
        this.workspace = workspace;
        this.pathField = pathField;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Path path = Paths.get(String.valueOf(pathField.getValue()));
        // A path with no parent, such as a root or a bare relative name, leaves the config
        // unchanged.
        if (path.getParent() != null) {
            workspace.setWorkspacePath(path.getParent().toString());
            workspace.save();
        }
    }
}
