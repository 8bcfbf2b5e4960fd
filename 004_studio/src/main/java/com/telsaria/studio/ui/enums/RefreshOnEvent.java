/*
 * Runnable that onStructureChanged passes to accessSynchronously once enums are loaded; it
 * rebuilds the tree.
 */
package com.telsaria.studio.ui.enums;

class RefreshOnEvent implements Runnable {
    final EnumsNavigator navigator;

    RefreshOnEvent(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.refresh();
    }
}
