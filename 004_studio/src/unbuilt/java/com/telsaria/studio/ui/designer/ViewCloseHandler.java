/*
 * Acts on the option chosen in a dialog about a data store. Option 0 shows scripts for the stored
 * parameters in the page, and option 1 generates a model from the data store; both then show the
 * page window.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.app.OptionResultListener;
import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import java.io.IOException;
import java.util.Map;

class ViewCloseHandler implements OptionResultListener {
    final GenerateModelFromDbPage dialog;
    final Map parameters;
    final DataStore modelItem;
    final EntitiesNavigatorContent designer;

    ViewCloseHandler(EntitiesNavigatorContent designer, GenerateModelFromDbPage dialog,
                     Map parameters, DataStore modelItem) {
        this.designer = designer;
        this.dialog = dialog;
        this.parameters = parameters;
        this.modelItem = modelItem;
    }

    @Override
    public void onClose(int option) {
        // Any other option does nothing; if generation throws IOException, its message is shown in
        // a tray message and the page is not shown.
        if (option == 0) {
            dialog.showScripts(parameters);
            designer.windowManager.showWindow(dialog);
        } else if (option == 1) {
            try {
                designer.modelGenerator.generate(modelItem);
                designer.windowManager.showWindow(dialog);
            } catch (IOException e) {
                designer.app.showTrayMessageWithDescription("IOException", e.getMessage());
            }
        }
    }
}
