/*
 * Rebuilds the navigator's tree when run; it is passed to app.accessSynchronously after entities
 * are reloaded.
 */
package com.telsaria.studio.ui.entitylisteners;

@SuppressWarnings("serial")
class TreeRefreshRunnable implements Runnable {
    final EntityListenersNavigator owner;

    TreeRefreshRunnable(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reloadTree();
    }
}
