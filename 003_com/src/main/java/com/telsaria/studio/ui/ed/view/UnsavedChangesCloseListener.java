/*
 * Handles the unsaved-changes dialog for the design page. Option 0 closes without saving, option 1
 * applies, commits local changes and closes, and option 2 shows the diff and leaves the page open.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.ui.app.OptionsDialog;

import java.util.Map;

class UnsavedChangesCloseListener implements OptionsDialog.Listener {
    final Map properties;
    final ViewDesignPage designPage;

    UnsavedChangesCloseListener(ViewDesignPage designPage, Map properties) {
        this.designPage = designPage;
        this.properties = properties;
    }

    @Override
    public void onClose(int closeOption) {
        if (closeOption == 0) {
            designPage.pageContainer.closePage(true);
        } else if (closeOption == 1) {
            // The page is closed only after apply(false) and commitLocalChanges have run.
            designPage.apply(false);
            designPage.commitLocalChanges();
            designPage.pageContainer.closePage(true);
        } else if (closeOption == 2) {
            designPage.showDiff();
        }
        // Runs for every option, including values other than 0 to 2, passing the event engine and
        // the properties map to saveAskBeforeClosingValue.
        designPage.saveAskBeforeClosingValue(designPage.eventEngine, properties);
    }
}
