/*
 * Button listener that appends a new Maven dependency row, preset with a "compile" build goal, to
 * a grid in the project properties panel.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.BuildGoal;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class CompileClickListener implements Button.ClickListener {

    final GridLayout layout;
    final AdvancedProjectPropertiesPanel panel;

    CompileClickListener(AdvancedProjectPropertiesPanel panel, GridLayout layout) {
        this.panel = panel;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Passing layout.getRows() as the row index places the new row after every existing one,
        // for example at index 3 when the grid has three rows.
        panel.addMavenDependencyRow(layout, layout.getRows(), true, new BuildGoal("compile", ""));
    }
}
