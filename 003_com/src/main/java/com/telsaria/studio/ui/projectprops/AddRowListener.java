/*
 * Appends an empty dependency row to a grid when a button is clicked, handing the row building to
 * the panel's createDependencyRow together with the module given at construction.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

public class AddRowListener implements Button.ClickListener {
    final GridLayout layout;
    final Module dependency;
    final AdvancedProjectPropertiesPanel owner;

    public AddRowListener(AdvancedProjectPropertiesPanel owner, GridLayout layout, Module dependency) {
        this.owner = owner;
        this.layout = layout;
        this.dependency = dependency;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Passing layout.getRows() as the index puts the new row after the last one, so a grid
        // with 3 rows gets the new row at index 3.
        owner.createDependencyRow(layout, layout.getRows(), true, new MavenDependency("compile", ""), dependency);
    }
}
