package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.RepositoriesEditor;
import com.telsaria.studio.ui.app.App;

/**
 * The repositories editor with its own caption and a visible description label.
 */
public class UnknownRepositoriesEditor extends RepositoriesEditor {

    public UnknownRepositoriesEditor(App app) {
        super(app);
        setCaption(msg.getMessage("UnknownRepositoriesEditor.caption"));
        infoLabel.setVisible(true);
        infoLabel.setValue(msg.getMessage("UnknownRepositoriesEditor.description"));
    }
}
