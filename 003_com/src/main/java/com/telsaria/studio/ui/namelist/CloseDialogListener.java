/*
 * Handles the choice made in the unsaved-changes dialog. Button index 0 closes the page without
 * saving. Index 1 applies and commits the changes before closing. Any other index, such as Cancel,
 * leaves the page open.
 */
package com.telsaria.studio.ui.namelist;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.settings.StudioSettingsPage;

public class CloseDialogListener implements OptionsDialog.Listener {
    final StudioSettingsPage page;

    public CloseDialogListener(StudioSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int dialogResult) {
        if (dialogResult == 0) {
            page.pageContainer.closePage(true);
        } else if (dialogResult == 1) {
            page.apply(false);
            page.commitLocalChanges();
            page.pageContainer.closePage(true);
        }
    }
}
