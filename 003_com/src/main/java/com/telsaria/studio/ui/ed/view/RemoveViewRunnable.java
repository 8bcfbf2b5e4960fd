/*
 * When run, removes the design page's current view from its entity's view list. The view is looked
 * up at run time, not at construction.
 */
package com.telsaria.studio.ui.ed.view;

class RemoveViewRunnable implements Runnable {
    final ViewDesignPage designPage;

    RemoveViewRunnable(ViewDesignPage designPage) {
        this.designPage = designPage;
    }

    @Override
    public void run() {
        designPage.getView().getEntity().getViews().remove(designPage.getView());
    }
}
