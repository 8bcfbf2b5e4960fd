/*
 * Acts on the button picked in the close dialog for a modified listener, then stores the dialog's
 * ask-before-closing setting whatever was picked.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.ui.app.OptionsDialog;

import java.util.Map;

class ModifiedCloseListener implements OptionsDialog.Listener {

    final Map changes;
    final TransactionListenerDesignPage page;

    ModifiedCloseListener(TransactionListenerDesignPage page, Map changes) {
        this.page = page;
        this.changes = changes;
    }

    @Override
    public void onClose(int option) {
        // Option 0 closes without saving, 1 applies, commits and closes, and 2 shows the diff; any
        // other index, such as cancel, only stores the setting.
        if (option == 0) {
            page.pageContainer.closePage(true);
        } else if (option == 1) {
            page.apply(false);
            page.commitLocalChanges();
            page.pageContainer.closePage(true);
        } else if (option == 2) {
            page.showDiff();
        }
        page.saveAskBeforeClosingValue(page.eventEngine, changes);
    }

}
