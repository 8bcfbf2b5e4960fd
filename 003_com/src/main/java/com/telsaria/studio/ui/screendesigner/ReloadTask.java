package com.telsaria.studio.ui.screendesigner;

class ReloadTask implements Runnable {
    final ScreenDesignPage page;

    ReloadTask(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
