/*
 * A Runnable that brings an existing View up to date by copying the updated view's state into the
 * current one, but only when the two differ.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.ed.view.ViewController;

import com.telsaria.studio.common.model.View;

class ViewUpdateTask implements Runnable {
    final View current;
    final View updated;
    final ViewController owner;

    ViewUpdateTask(ViewController owner, View current, View updated) {
        this.owner = owner;
        this.current = current;
        this.updated = updated;
    }

    @Override
    public void run() {
        if (!current.equals(updated)) {
            current.copyFrom(updated);
        }
    }
}
