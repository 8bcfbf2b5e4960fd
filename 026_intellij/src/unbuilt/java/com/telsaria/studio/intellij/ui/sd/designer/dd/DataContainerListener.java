/*
 * Reacts to the data container combo. The sentinel entry builds and activates a new container with
 * editable fields, and the blank entry clears the container fields and drops the container. Any
 * other entry activates the named existing container and fills the read-only rows from it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueInstance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataContainerListener implements ActionListener {

    final DataAwareEditor<?> editor;

    DataContainerListener(DataAwareEditor<?> editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String dataCntValue = (String) editor.dataContainerRow.field.getSelectedItem();
        if (DataAwareEditor.CREATE_NEW_DATA_CONTAINER.equals(dataCntValue)) {
            editor.dataContainer = editor.createNewDataContainer();
            String simpleName = ComponentModelMapper.getComponentSimpleName(editor.dataContainer);
            // Stores the component's simple name on the new container under the key
            // "componentName".
            FormHelper.putUserData(editor.dataContainer, "componentName", simpleName);
            editor.activate(editor.dataAwareComponent, editor.dataContainer);
            editor.setEnableDcFields(true);
        } else if (dataCntValue == null) {
            editor.classRow.field.setSelectedItem(null);
            editor.idRow.field.setText(null);
            editor.loaderIdRow.field.setText(null);
            editor.viewRow.field.setText(null);

            editor.dataContainer = null;
            editor.setEnableDcFields(false);
        } else {
            // Existing container
            AbstractDataDatasource ds = editor.findDataContainerNN(dataCntValue);
            editor.activate(editor.dataAwareComponent, ds);
            // For key-value containers the class and view rows are shown blank and disabled, and
            // the loader row is filled except in FormInitEditor.
            if (ds instanceof KeyValueCollection || ds instanceof KeyValueInstance) {
                editor.classRow.setVisible(true);
                editor.classRow.field.selectItem(null);
                editor.classRow.setEnabled(false);

                if (!(editor instanceof FormInitEditor)) {
                    editor.loaderIdRow.setVisible(true);
                    AbstractData data = (AbstractData) ds;
                    editor.loaderIdRow.field.setText(data.getLoaderId());
                }

                editor.viewRow.setVisible(true);
                editor.viewRow.field.setText(null);
                editor.viewRow.field.setEnabled(false);
            } else if (ds.isNested()) {
                StudioProject studioProject = StudioProject.getInstance(editor.project);
                Entity entity = ScreenDesignHelper.getEntityDs(studioProject, ds);
                if (entity != null) {
                    editor.selectEntity(entity.getFqn());
                }
            }
            // The id applies to every existing container; loader and view come only from
            // AbstractData containers.
            editor.idRow.field.setText(ds.getComponentId());
            if (ds instanceof AbstractData) {
                AbstractData data = (AbstractData) ds;
                editor.loaderIdRow.field.setText(data.getLoaderId());
                editor.viewRow.field.setText(ds.getViewName());
            }
            // Existing containers are shown read-only; only the sentinel branch enables editing.
            editor.setEnableDcFields(false);
        }
    }
}
