/*
 * Opens a DataStoreEditor for a new data store once the inherited check on the button click has
 * run, and passes it a callback that adds the saved store as a new grid row.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.DataStoreEditor;

public class OpenPickerAction extends PlatformVersionClickListener {
    final GridLayout layout;
    final AdvancedProjectPropertiesPanel owner;

    public OpenPickerAction(AdvancedProjectPropertiesPanel owner,App app,String caption, GridLayout layout) {
        super(app, caption);
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        // The null first argument starts the editor without an existing store; the callback's row
        // index is the current number of stores, so with three stores the new row goes at index 3,
        // after rows 0 to 2.
        DataStoreEditor editor = new DataStoreEditor(null, owner.project, owner.console, owner.app, owner.msg, owner.getDataStores(),
                item -> owner.createDataStoreRow(layout, owner.dataStores.size(), item, false));
        owner.app.showWindow(editor);
    }
}
