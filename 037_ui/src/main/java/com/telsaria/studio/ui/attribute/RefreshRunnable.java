/*
 * A Runnable whose only work is to call the owning editor's refresh, for code that schedules work
 * as a Runnable.
 */
package com.telsaria.studio.ui.attribute;

class RefreshRunnable implements Runnable {

    final AttributeEditor owner;

    RefreshRunnable(AttributeEditor owner) {
        this.owner = owner;
    }


    @Override
    public void run() {
        owner.refresh();
    }
}
