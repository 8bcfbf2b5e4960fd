/*
 * Click handler built on PlatformVersionClickListener whose afterCheckButtonClick hook opens the
 * generation model page for one of the project's data stores. With exactly one store it opens that
 * store's page directly. With several it shows a chooser window, and the chosen store goes through
 * the same navigator call. With none it does nothing.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;

import java.util.List;

class DataStoreActionListener extends PlatformVersionClickListener {
    final DataModelNavigatorContent navigator;

    DataStoreActionListener(DataModelNavigatorContent navigator, App app, String title) {
        super(app, title);
        this.navigator = navigator;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent clickEvent) {
        // The stores are read again from the navigator's project on every click, so the current
        // count picks the branch.
        List<DataStore> stores = DataStore.getAll(navigator.project);
        if (stores.size() == 1) {
            navigator.checkDbStateAndOpenGenerationModelPage(stores.get(0));
        } else if (stores.size() > 1) {
            DataStoreChooserWindow dlg = new DataStoreChooserWindow(navigator.app, stores);
            dlg.setListener(dataStore -> navigator.checkDbStateAndOpenGenerationModelPage(dataStore));
            navigator.app.showWindow(dlg);
        }
    }
}
