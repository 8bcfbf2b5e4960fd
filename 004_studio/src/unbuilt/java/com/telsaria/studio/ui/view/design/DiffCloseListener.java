/*
 * Acts on the answer to the close dialog of a modified view page: 0 closes unsaved, 1 saves then
 * closes, and 2 shows the diff. For every result, including any other value, the dialog's option
 * states are then stored.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

import java.util.Map;

class DiffCloseListener implements OptionResultListener {

	final Map properties;
	final ViewDesignPage owner;
	DiffCloseListener(ViewDesignPage owner, Map properties) {
		this.owner = owner;
		this.properties = properties;
	}

	@Override
	public void onClose(int result) {
		if (result == 0) {
			owner.pageManager.closePage(true);
		} else if (result == 1) {
			owner.setSavedState(false);
			owner.save();
			owner.pageManager.closePage(true);
		} else if (result == 2) {
			owner.onDiffRequested();
		}
		owner.storeDoNotShow(owner.eventBus, properties);
	}
}
