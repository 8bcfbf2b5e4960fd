/*
 * Runnable that reverses AddViewTask, removing the page's original view from the project's view
 * list and from its entity's view list.
 */
package com.telsaria.studio.ui.viewdesign;

class RemoveViewTask implements Runnable {
    final ViewDesignPage page;

    RemoveViewTask(ViewDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.project.getViews().remove(page.originalView);
        page.originalView.getEntity().getViews().remove(page.originalView);
    }
}
