package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.app.OptionCloseCallback;

class CloseErrorListener implements OptionCloseCallback {
    final ScreenDesignPage page;

    CloseErrorListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int dialogResult) {
        // 0 is the discard button. Cancel leaves the page open.
        if (dialogResult == 0) {
            page.pageManager.a(true);
        }
    }
}
