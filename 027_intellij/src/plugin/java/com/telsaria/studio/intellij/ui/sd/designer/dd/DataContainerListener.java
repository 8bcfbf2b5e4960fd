/*
 * Reacts to a choice in the editor's data container combo box by updating the editor's container
 * fields and its current container to match. The create-new entry builds a fresh Collection
 * component, makes it the current container and unlocks the container fields. The empty entry
 * clears those fields and the current container. Any other entry is looked up by id among the
 * editor's collection containers, its id, loader id and view are copied into the fields, and the
 * fields are locked.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataContainerListener implements ActionListener {
    final TableInitEditor editor;

    DataContainerListener(TableInitEditor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The combo holds only plain strings: null, the ids of existing containers, and the
        // create-new label.
        String selectedItem = (String) editor.dataContainerRow.field.getSelectedItem();
        if (TableInitEditor.CREATE_NEW_DATA_CONTAINER.equals(selectedItem)) {
            // The new Collection is built for the screen's module and becomes the editor's current
            // container, replacing any earlier choice.
            editor.dataContainer = (AbstractDataDatasource) ComponentInitializer.createNewComponent(
                    Collection.class, editor.locCaptionProvider, editor.screen.getModule());
            FormHelper.putUserData(editor.dataContainer, "componentName", ComponentModelMapper.getComponentSimpleName(editor.dataContainer));
            editor.activate(editor.table, editor.dataContainer);
            editor.setEnableDcFields(true);
        } else if (selectedItem == null) { //clear fields below
            editor.classRow.field.setSelectedItem(null);
            editor.idRow.field.setText(null);

            editor.loaderIdRow.field.setText(null);
            editor.viewRow.field.setText(null);

            editor.dataContainer = null;
            editor.setEnableDcFields(false);

        } else {
            // Throws IllegalStateException if the id is not among the editor's containers; the
            // combo is filled from that same list, so an existing id is expected here.
            AbstractDataDatasource datasource = editor.findDataContainerNN(selectedItem);

            editor.activate(editor.table, datasource);
            // A key-value collection has no entity class or view, so those fields are shown empty
            // and disabled while its loader id is filled in.
            if (datasource instanceof KeyValueCollection) {
                editor.classRow.setVisible(true);
                editor.classRow.field.selectItem(null);
                editor.classRow.setEnabled(false);

                editor.loaderIdRow.setVisible(true);
                editor.loaderIdRow.field.setText(((KeyValueCollection) datasource).getLoaderId());
                editor.viewRow.setVisible(true);
                editor.viewRow.field.setText(null);
                editor.viewRow.field.setEnabled(false);
            } else if (datasource.isNested()) {
                Entity entityDs = ScreenDesignHelper.getEntityDs(StudioProject.getInstance(editor.screen.getProject()), datasource);
                if (entityDs != null) {
                    editor.selectEntity(entityDs.getFqn());
                }
            }

            editor.idRow.field.setText(datasource.getComponentId());
            if (datasource instanceof AbstractData) {
                editor.loaderIdRow.field.setText(((AbstractData) datasource).getLoaderId());
                editor.viewRow.field.setText(datasource.getViewName());
            }
            // An existing container is shown read-only; only the create-new choice unlocks these
            // fields.
            editor.setEnableDcFields(false);
        }
    }
}
