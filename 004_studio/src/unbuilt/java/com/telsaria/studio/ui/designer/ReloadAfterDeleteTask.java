/*
 * Runnable whose sole job is to have the navigator refresh its tree.
 */
package com.telsaria.studio.ui.designer;

class ReloadAfterDeleteTask implements Runnable {
    final EntitiesNavigatorContent designer;

    ReloadAfterDeleteTask(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void run() {
        designer.refreshTree();
    }
}
