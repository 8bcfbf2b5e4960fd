/*
 * Declares the three calls a view editor must answer: load a view, validate a draft, and discard.
 */
package com.telsaria.studio.ui.view.properties;

import com.telsaria.studio.common.model.View;

public interface ViewEditorController {

    boolean initView(View view, boolean canEdit);

    boolean validate(View draft);

    void discard();
}
