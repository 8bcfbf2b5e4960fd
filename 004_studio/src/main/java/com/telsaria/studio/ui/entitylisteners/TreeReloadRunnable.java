/*
 * Rebuilds the navigator's tree when run; it is used when a project change touches the listener
 * list.
 */
package com.telsaria.studio.ui.entitylisteners;

class TreeReloadRunnable implements Runnable {
    final EntityListenersNavigator owner;

    TreeReloadRunnable(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reloadTree();
    }
}
