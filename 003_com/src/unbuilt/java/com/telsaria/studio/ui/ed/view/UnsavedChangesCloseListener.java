package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.ui.app.CloseCallback;

import java.util.Map;

class UnsavedChangesCloseListener implements CloseCallback {
    final Map properties;
    final ViewDesignPage designPage;

    UnsavedChangesCloseListener(ViewDesignPage designPage, Map properties) {
        this.designPage = designPage;
        this.properties = properties;
    }

    @Override
    public void onClose(int closeOption) {
        // Option 0 closes at once. Option 1 runs afterSave, applies edits, then closes. Option 2
        // only shows the diff.
        if (closeOption == 0) {
            designPage.pageManager.closePage(true);
        } else if (closeOption == 1) {
            designPage.afterSave(false);
            designPage.applyEdits();
            designPage.pageManager.closePage(true);
        } else if (closeOption == 2) {
            designPage.onDiff();
        }
        // Tracking is restored after every option, including unrecognised ones.
        designPage.restoreTracking(designPage.viewToTrack, properties);
    }
}
