/*
 * Running it calls the owning editor's refresh and nothing else, the same call RefreshRunnable
 * makes.
 */
package com.telsaria.studio.ui.attribute;

class RefreshTask implements Runnable {

    final AttributeEditor owner;

    RefreshTask(AttributeEditor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refresh();
    }
}
