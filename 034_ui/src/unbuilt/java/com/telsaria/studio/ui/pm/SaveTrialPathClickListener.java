/*
 * On OK in trial mode, stores the parent directory of the chosen path as the default path and
 * saves the preferences, so the tree opens there next time.
 */
package com.telsaria.studio.ui.pm;

import com.vaadin.ui.Button;

import java.nio.file.Path;
import java.nio.file.Paths;

class SaveTrialPathClickListener implements Button.ClickListener {
    final BaseProjectSelectionWindow window;

    SaveTrialPathClickListener(BaseProjectSelectionWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!window.trialSelected) {
            return;
        }
        Path path = Paths.get(String.valueOf(window.trialPathField.getValue()));
        // A path without a parent, such as a root, leaves the stored default unchanged.
        if (path.getParent() != null) {
            window.preferences.setDefaultPath(path.getParent().toString());
            window.preferences.save();
        }
    }
}
