/*
 * Tabular editor base that also holds the Screen being edited; the protected screen field stays
 * null until setScreen is called.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;

public abstract class AbstractScreenTabularEditor extends AbstractTabularEditor {

    protected Screen screen;

    public AbstractScreenTabularEditor(App app, String columnAppendix) {
        super(app, columnAppendix);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
