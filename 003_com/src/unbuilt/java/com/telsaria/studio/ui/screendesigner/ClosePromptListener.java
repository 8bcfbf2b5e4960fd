package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.app.OptionCloseCallback;

import java.util.Map;

class ClosePromptListener implements OptionCloseCallback {
    final Map diffs;
    final ScreenDesignPage page;

    ClosePromptListener(ScreenDesignPage page, Map diffs) {
        this.page = page;
        this.diffs = diffs;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            page.pageManager.a(true);
        } else if (option == 1) {
            page.afterSave(true);
            page.publishSaveEvent();
        } else if (option == 2) {
            page.onDiff();
        }
        page.sendAskBeforeClosing(page.eventBus, diffs);
    }
}
