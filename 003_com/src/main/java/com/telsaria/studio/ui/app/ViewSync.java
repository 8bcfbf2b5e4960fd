/*
 * Runnable that copies the other view's state into the view, but only when the two views are not
 * equal.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.model.View;

class ViewSync implements Runnable {
    final View view;
    final View otherView;
    final ModelUpdateManager owner;

    ViewSync(ModelUpdateManager owner, View view, View otherView) {
        this.owner = owner;
        this.view = view;
        this.otherView = otherView;
    }

    @Override
    public void run() {
        // Comparing first skips the copy when the views are already equal.
        if (!view.equals(otherView))
            view.copyFrom(otherView);
    }
}
