/*
 * Defines how a view editor loads, validates and clears a view.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.View;

public interface ViewDesignHandler {
    boolean loadView(View view, boolean isEditable);
    boolean validateView(View view);
    void clearEditor();
}
