/*
 * Runnable that onEntityChanged passes to accessSynchronously after a class or package rename; it
 * rebuilds the tree.
 */
package com.telsaria.studio.ui.enums;

class RefreshOnNameChange implements Runnable {
    final EnumsNavigator navigator;

    RefreshOnNameChange(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.refresh();
    }
}
