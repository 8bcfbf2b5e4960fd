/*
 * Callbacks to set the edited view, validate a working copy, and reset.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.View;

public interface ViewDesignListener {

	void setEditedView(View view);

	boolean isValid(View workingView);

	void reset();
}
