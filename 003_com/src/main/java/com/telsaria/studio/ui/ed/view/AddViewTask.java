/*
 * Runnable that appends the page's view to that view's entity's view list.
 */
package com.telsaria.studio.ui.ed.view;

class AddViewTask implements Runnable {

    final ViewDesignPage page;

    AddViewTask(ViewDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.getView().getEntity().getViews().add(page.getView());
    }
}
