/*
 * A confirm-dialog listener that applies the page's edits only when the user confirms, passing on
 * the saveOnClose flag it was built with; a refusal does nothing.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.common.ConfirmListener;

public class SaveOnCloseListener implements ConfirmListener {
    final boolean saveOnClose;
    final ServiceDesignPage page;

    public SaveOnCloseListener(ServiceDesignPage page, boolean saveOnClose) {
        this.page = page;
        this.saveOnClose = saveOnClose;
    }

    @Override
    public void onClose(boolean option) {
        if (option)
            page._apply(saveOnClose);
    }
}
