/*
 * Repositories editor that shows its own caption and makes the inherited description label visible
 * with its own message text.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.App;

public class UnknownRepositoriesEditor extends RepositoriesEditor {

    public UnknownRepositoriesEditor(App app) {
        super(app);

        setCaption(msg.get("UnknownRepositoriesEditor.caption"));
        descrLab.setVisible(true);
        descrLab.setValue(msg.get("UnknownRepositoriesEditor.description"));
    }
}
