/*
 * Button that opens a data store editor with no existing store and, on save, appends the result as
 * a new row in the owner panel's grid. The new row's index is the size of the owner's dependencies
 * list at save time, so a store added to an empty list lands at row 0.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.DataStoreEditor;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.DataStore2;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

import java.util.List;

class AddDataStoreAction extends ActionButton {
    final GridLayout grid;
    
    final AdvancedProjectPropertiesPanel owner;

    AddDataStoreAction(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, App app, String caption, GridLayout grid) {
        super(app, caption);
        this.owner = advancedProjectPropertiesPanel;
        this.grid = grid;
    }

    @Override
    public void onClick(Button.ClickEvent evt) {

        // Add datastore
        Project project = owner.project;
        Notifier environment = owner.environment;
        App app = owner.app;
        Messages messages = owner.messages;
        List<DataStore2> dependencies = owner.getDependencies();
        GridLayout grid1 = this.grid;
        DataStoreEditor dataStoreEditor = new DataStoreEditor(null, project, environment, app,
                messages, dependencies, dataStore -> {
            // dependencies.size() is read when the callback runs, not when the editor opens, so
            // rows added in between change the index.
            owner.addDependencyRow(grid1, owner.dependencies.size(), dataStore, false);
            });

        owner.app.showWindow(dataStoreEditor);
    }
}
