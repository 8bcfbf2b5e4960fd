/*
 * Contract for an editor panel that applies a view, validates it, and resets itself.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.View;

public interface ViewEditor {
    boolean applyView(View view, boolean checkChanges);

    boolean validateView(View view);

    void reset();
}
