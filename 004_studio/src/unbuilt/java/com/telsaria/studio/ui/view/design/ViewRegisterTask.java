/*
 * Adds the page's originalView to its project's and its entity's view lists; run under the project
 * lock on a new view's first save.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.ui.ed.view.ViewDesignPage;

class ViewRegisterTask implements Runnable {

	final ViewDesignPage page;

			ViewRegisterTask(ViewDesignPage page) {
				this.page = page;
			}

			@Override
			public void run() {
				page.project.getViews().add(page.originalView);
				page.originalView.getEntity().getViews().add(page.originalView);
			}
}
