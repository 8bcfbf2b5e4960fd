package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.App;

/**
 * Same editor with its own caption and with the description label shown.
 */
public class UnknownRepositoriesEditor extends RepositoriesEditor {

    public UnknownRepositoriesEditor(App app) {
        super(app);
        setCaption(msg.getMessage("UnknownRepositoriesEditor.caption"));
        // descriptionLabel must already exist by the time the superclass constructor returns.
        descriptionLabel.setVisible(true);
        descriptionLabel.setValue(msg.getMessage("UnknownRepositoriesEditor.description"));
    }
}
