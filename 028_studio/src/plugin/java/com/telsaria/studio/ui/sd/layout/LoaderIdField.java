/*
 * Picker field for a component's id, with a "generateId" action that fills in a generated unique
 * id and puts focus back in the text box. For a data datasource, the candidate comes from
 * DataLoaderIdProperty.generateDlId using the entity's short class name. For other components, the
 * component's simple name is used. Either candidate goes through componentHierarchy.makeUniqueId
 * before it is set as the value.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

public class LoaderIdField extends PickerField {

    private Component component;
    private ComponentHierarchy componentHierarchy;
    private Project project;

    public LoaderIdField(String caption, Component component, ComponentHierarchy componentHierarchy, Project project) {
        this.component = component;
        this.componentHierarchy = componentHierarchy;
        this.project = project;
        setCaption(caption);
        setWidth("100%");
        Action action = new Action("generateId") {
            @Override
            protected void actionPerformed(Button.ClickEvent source, AbstractPickerField field) {
                LoaderIdField.this.generateId();
                LoaderIdField.this.textField.focus();
            }
        };
        action.setIcon(FontAwesome.EXCHANGE);
        addAction(action);
    }

    /**
     * Leaves the value unchanged for a datasource whose inheritance state is set and not NEW, or
     * which has no entity.
     */
    final void generateId() {
        String simpleName = ComponentModelMapper.getComponentSimpleName(component);

        String id = null;

        if (component instanceof AbstractDataDatasource) {
            AbstractDataDatasource dataSource = (AbstractDataDatasource) component;
            if (dataSource.getInheritanceState() != InheritanceState.NEW
                    && dataSource.getInheritanceState() != null) {

                return;
            }

            if (dataSource.getEntity() == null) {
                return;
            }

            // extractClassName drops the package part of the entity's class name.
            String entity = ClassUtil.extractClassName(dataSource.getEntity());

            id = DataLoaderIdProperty.generateDlId(project, dataSource, entity);
        }

        // Falls back to the simple name whenever no datasource id was produced, including when
        // generateDlId returns null.
        String lid = id != null ? id : simpleName;

        // Passes the component itself, presumably so its own current id is not counted as a clash.
        lid = componentHierarchy.makeUniqueId(component, lid);

        setValue(lid);
    }
}
