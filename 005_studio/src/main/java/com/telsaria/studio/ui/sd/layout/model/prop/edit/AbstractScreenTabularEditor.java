/*
 * Tabular editor that also holds the Screen being edited, set through setScreen for subclasses to
 * read.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;

public abstract class AbstractScreenTabularEditor extends AbstractTabularEditor {

    protected Screen screen;

    public AbstractScreenTabularEditor(App app, String tabTitle) {
        super(app, tabTitle);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
