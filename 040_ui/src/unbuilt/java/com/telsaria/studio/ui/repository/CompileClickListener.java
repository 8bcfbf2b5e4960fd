/*
 * Click handler that appends a new compile command row to the end of a module's command grid.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.common.model.BuildCommand;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class CompileClickListener implements Button.ClickListener {

    final GridLayout grid;
    final Module model;
    final AdvancedProjectPropertiesPanel owner;

    CompileClickListener(AdvancedProjectPropertiesPanel owner, GridLayout grid, Module model) {
        this.owner = owner;
        this.grid = grid;
        this.model = model;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // grid.getRows() is the current row count, so passing it as the index places the new row
        // after the last existing one. The command has the name compile and an empty second
        // argument.
        owner.addCommandRow(grid, grid.getRows(), true, new BuildCommand("compile", ""), model);
    }
}
