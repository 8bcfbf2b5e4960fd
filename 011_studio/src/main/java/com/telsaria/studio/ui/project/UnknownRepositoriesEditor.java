package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.RepositoriesEditor;
import com.telsaria.studio.ui.app.App;

/**
 * Same editor with its own caption and with the description label shown.
 */
public class UnknownRepositoriesEditor extends RepositoriesEditor {

    public UnknownRepositoriesEditor(App app) {
        super(app);
        setCaption(msg.getMessage("UnknownRepositoriesEditor.caption"));
        // descrLab must already exist by the time the superclass constructor returns.
        descrLab.setVisible(true);
        descrLab.setValue(msg.getMessage("UnknownRepositoriesEditor.description"));
    }
}
