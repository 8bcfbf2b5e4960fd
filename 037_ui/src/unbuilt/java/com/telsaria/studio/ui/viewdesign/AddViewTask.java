/*
 * Runnable that adds the page's original view to the project's view list and to its entity's view
 * list, keeping both lists in step.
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
