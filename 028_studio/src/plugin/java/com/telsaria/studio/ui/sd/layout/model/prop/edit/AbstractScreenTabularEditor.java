/*
 * Tabular editor base that also holds the Screen being edited; setScreen only stores it for
 * subclasses and does not refresh the table.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.intellij.openapi.project.Project;

public abstract class AbstractScreenTabularEditor extends AbstractTabularEditor {

    protected Screen screen;

    public AbstractScreenTabularEditor(Project project, String caption) {
        super(project, caption);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
