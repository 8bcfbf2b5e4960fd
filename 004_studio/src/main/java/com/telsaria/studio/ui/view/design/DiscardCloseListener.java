/*
 * Handles the answer to the discard-or-cancel dialog that ViewDesignPage shows when invalid edits
 * block closing; only result 0 closes the page.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

class DiscardCloseListener implements OptionResultListener {

	final ViewDesignPage owner;
	DiscardCloseListener(ViewDesignPage owner) {
		this.owner = owner;
	}

	@Override
	public void onClose(int result) {
		if (result == 0)
			owner.pageContainer.closePage(true);
	}
}
