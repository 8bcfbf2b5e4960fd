package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewDescriptor;

/**
 * Takes a view to edit, validates a working copy, and resets.
 */
public interface ViewDesignListener {

	void setEditedView(ViewDescriptor view);

	boolean isValid(ViewDescriptor workingView);

	void reset();
}
