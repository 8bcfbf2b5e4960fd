/*
 * Contract for a view editor: take a view, validate it, reset.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.View;

public interface ViewEditCallback {
    void setEditedView(View view);

    boolean validateView(View view);

    void reset();
}
