package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

import java.io.IOException;
import java.util.Map;

public class CloseOptionListener implements OptionsDialog.Listener {
    final GenerateModelFromDbPage editor;
    final Map values;
    final DataStore dataStore;
    final DataModelNavigatorContent owner;

    public CloseOptionListener(DataModelNavigatorContent owner, GenerateModelFromDbPage editor, Map values, DataStore dataStore) {
        this.owner = owner;
        this.editor = editor;
        this.values = values;
        this.dataStore = dataStore;
    }

    @Override
    public void onClose(int option) {
        // Option 0 hands the found scripts to the page and option 1 removes them first; both then
        // open the page. Any other option opens nothing and changes nothing.
        if (option == 0) {
            editor.setExistsUpdates(values);
            owner.pageContainer.openPage(editor);
        } else if (option == 1) {
            try {
                owner.ddlLoader.removeImportScripts(dataStore);
                // Opening only after a successful removal means a failed removal keeps the page
                // closed and shows the error instead.
                owner.pageContainer.openPage(editor);
            } catch (IOException exception) {
                owner.app.showWrapNotification("IOException", exception.getMessage());
            }
        }
    }
}
