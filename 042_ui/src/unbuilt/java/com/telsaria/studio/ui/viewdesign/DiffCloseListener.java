package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.ui.app.DialogListener;

import java.util.Map;

class DiffCloseListener implements DialogListener {
    final Map map;
    final ViewDesignPage page;

    DiffCloseListener(ViewDesignPage whichPage, Map files) {
        page = whichPage;
        map = files;
    }

    @Override
    public void onClose(int option) {
        // Options follow the button order: 0 discard, 1 save, 2 diff, 3 cancel. The files are
        // released in every case.
        if (option == 0) {
            page.tab.close(true);
        } else if (option == 1) {
            page.save(false);
            page.afterSave();
            page.tab.close(true);
        } else if (option == 2) {
            page.showDiff();
        }
        page.releaseFiles(page.eventBus, map);
    }
}
