/*
 * Adds the page's original view to the project's and its entity's view lists; save runs it for new
 * views.
 */
package com.telsaria.studio.ui.viewdesign;

class AddViewTask implements Runnable {

    final ViewDesignPage page;

    AddViewTask(ViewDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.project.getViews().add(page.originalView);
        page.originalView.getEntity().getViews().add(page.originalView);
    }
}
