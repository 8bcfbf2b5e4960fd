/*
 * Rebuilds the navigator's tree and then re-enables its new-entity button, in that order, when
 * run.
 */
package com.telsaria.studio.ui.designer;

class ReloadAndEnableTask implements Runnable {
    final EntitiesNavigatorContent designer;

    ReloadAndEnableTask(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void run() {
        designer.refreshTree();
        designer.newEntityButton.setEnabled(true);
    }
}
