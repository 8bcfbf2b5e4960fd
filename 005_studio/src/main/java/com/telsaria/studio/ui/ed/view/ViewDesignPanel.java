/*
 * Contract for a view-editing panel: activate on a view, commit form values into a view,
 * deactivate.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;

public interface ViewDesignPanel {
    boolean activate(View view, boolean newView);

    boolean commit(View view);

    void deactivate();
}
