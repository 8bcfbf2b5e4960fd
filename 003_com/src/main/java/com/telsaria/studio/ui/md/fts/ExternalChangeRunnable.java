/*
 * Wraps the owner's external-change check in a Runnable, which FtsDesignPage hands to
 * app.accessSynchronously when its file changes.
 */
package com.telsaria.studio.ui.md.fts;

class ExternalChangeRunnable implements Runnable {

    final FtsDesignPage owner;

    ExternalChangeRunnable(FtsDesignPage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.checkExternalChanges();
    }
}
