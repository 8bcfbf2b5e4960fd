/*
 * Removes the page's originalView from its project's and its entity's view lists, undoing
 * ViewRegisterTask when posting a new view's save fails.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.ui.ed.view.ViewDesignPage;

 class ViewUnregisterTask implements Runnable {

	final ViewDesignPage page;


			ViewUnregisterTask(ViewDesignPage page) {
				this.page = page;
			}

			@Override
			public void run() {
				page.project.getViews().remove(page.originalView);
				page.originalView.getEntity().getViews().remove(page.originalView);
			}
}
