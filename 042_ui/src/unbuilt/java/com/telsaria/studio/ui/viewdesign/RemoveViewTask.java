/*
 * Undoes AddViewTask, removing the original view from the project's and its entity's view lists
 * when posting a new view's change event fails.
 */
package com.telsaria.studio.ui.viewdesign;

class RemoveViewTask implements Runnable {
    final ViewDesignPage page;

    RemoveViewTask(ViewDesignPage whichPage) {
        page = whichPage;
    }

    @Override
    public void run() {
        page.project.getViews().remove(page.originalView);
        page.originalView.getEntity().getViews().remove(page.originalView);
    }
}
