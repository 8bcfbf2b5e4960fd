/*
 * Runnable that onEnumsHistory passes to accessSynchronously; it rebuilds the navigator's tree.
 */
package com.telsaria.studio.ui.enums;

class RefreshOnEnumsChange implements Runnable {
    final EnumsNavigator navigator;

    RefreshOnEnumsChange(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.refresh();
    }
}
