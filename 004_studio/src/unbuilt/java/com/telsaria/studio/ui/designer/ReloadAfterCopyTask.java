/*
 * Runnable that only asks the navigator to rebuild its tree when run.
 */
package com.telsaria.studio.ui.designer;

class ReloadAfterCopyTask implements Runnable {
    final EntitiesNavigatorContent designer;

    ReloadAfterCopyTask(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void run() {
        designer.refreshTree();
    }
}
