/*
 * Button listener that appends a new Maven dependency row for the given module, preset with a
 * "compile" build task whose second value is empty.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.common.model.BuildTask;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class CompileClickListener implements Button.ClickListener {
    final GridLayout layout;
    final Module model;

    CompileClickListener(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, GridLayout layout, Module model) {
        this.owner = advancedProjectPropertiesPanel;
        this.layout = layout;
        this.model = model;
    }

    final AdvancedProjectPropertiesPanel owner;
    @Override
    public void buttonClick(Button.ClickEvent event) {
        // getRows() is the grid's current row count, so the row index passed is one past the last
        // existing row.
        owner.addMavenDependencyRow(layout, layout.getRows(), true, new BuildTask("compile", ""), model);
    }

}
