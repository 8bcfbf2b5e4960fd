/*
 * Acts on the close dialog's choice: option 0 closes without saving, 1 applies, commits local
 * changes and then closes, and 2 shows the diff and keeps the page open. After every option,
 * cancel included, it stores the ask-before-closing value from the options map.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.serviced.ServiceDesignPage;

import java.util.Map;

public class SaveDialogListener implements OptionsDialog.Listener {
    final Map options;
    final ServiceDesignPage page;

    public SaveDialogListener(ServiceDesignPage page, Map options) {
        this.page = page;
        this.options = options;
    }

    @Override
    public void onClose(int option) {
        switch (option) {
            case 0:
                page.pageContainer.closePage(true);
                break;
            case 1:
                page.apply(false);
                page.commitLocalChanges();
                page.pageContainer.closePage(true);
                break;
            case 2:
                page.showDiff();
                break;
        }

        page.saveAskBeforeClosingValue(page.eventEngine, options);
    }
}
