/*
 * Choice callback for a settings close dialog. Depending on the chosen option, it either writes
 * the collected values into the settings or runs the navigator's ddlGenerator for the data store.
 * In both cases it then fires a settings-changed event through the navigator's event source.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.app.ChoiceCloseCallback;
import com.telsaria.studio.ui.settings.CloseDialogSettings;

import java.io.IOException;
import java.util.Map;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

class ConfirmCloseListener implements ChoiceCloseCallback {
    final CloseDialogSettings settings;
    final Map values;
    final DataStore dataStore;
    final DataModelNavigatorContent navigator;

    ConfirmCloseListener(DataModelNavigatorContent navigator, CloseDialogSettings settings, Map values, DataStore dataStore) {
        this.navigator = navigator;
        this.settings = settings;
        this.values = values;
        this.dataStore = dataStore;
    }

    @Override
    public void onClose(int closeAction) {
        // option 0 stores the chosen values, option 1 runs the generator
        if (closeAction == 0) {
            settings.update(values);
            // The event is fired only after update has applied the values, so listeners see the
            // new settings.
            navigator.appEventSource.fireSettingsChanged(settings);

        } else if (closeAction == 1) {
            // If generation throws IOException, an error dialog shows the exception message and no
            // settings-changed event is fired; any close action other than 0 or 1 does nothing.
            try {
                navigator.ddlGenerator.generate(dataStore);
                navigator.appEventSource.fireSettingsChanged(settings);
            } catch (IOException e) {
                navigator.app.showErrorDialog("IOException", e.getMessage());
            }
        }
    }
}
