/*
 * Tabular editor that holds a Screen for subclasses; the Screen stays null until a caller passes
 * one to setScreen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;

public abstract class AbstractScreenTabularEditor extends AbstractTabularEditor {

    protected Screen screen;

    public AbstractScreenTabularEditor(App app, String caption) {
        super(app, caption);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
