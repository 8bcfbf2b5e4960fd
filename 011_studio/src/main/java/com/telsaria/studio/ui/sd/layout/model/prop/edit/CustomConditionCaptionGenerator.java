/*
 * Feeds the inherited caption column generator its screen by reading the owning custom-condition
 * editor's screen field on every call, so it follows whatever screen that editor holds at the
 * time.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;

class CustomConditionCaptionGenerator extends CaptionColumnGenerator {

    final FilterCustomConditionEditor editor;

    CustomConditionCaptionGenerator(FilterCustomConditionEditor editor, LocMessageEditor messageEditor, App app) {
        super(messageEditor, app);

        this.editor = editor;
    }

    @Override
    public Screen getScreen() {
        return editor.screen;
    }
}
