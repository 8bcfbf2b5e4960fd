/*
 * Contract for editors that check a View, with or without showing errors, and that can reset their
 * own state.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;

public interface ViewEditor {
    boolean validate(View view, boolean showErrors);
    boolean isValid(View view);
    void reset();
}
