/*
 * Reuses the repositories editor for unknown repositories, with its own caption and a description
 * label made visible, both read from message keys.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.RepositoriesEditor;
import com.telsaria.studio.ui.app.App;

public class UnknownRepositoriesEditor extends RepositoriesEditor {

    public UnknownRepositoriesEditor(App app) {
        super(app);
        setCaption(msg.get("UnknownRepositoriesEditor.caption"));
        descrLab.setVisible(true);
        descrLab.setValue(msg.get("UnknownRepositoriesEditor.description"));
    }
}
