/*
 * Decides which of the entity class, view and main datasource fields the properties form shows and
 * requires. The choice depends on whether the datasource is nested or a runtime properties
 * datasource.
 */
package com.telsaria.studio.ui.sd.props;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

class MainDsVisibilityListener implements PropertyChangeHandler {

    final ScreenPropertiesPanel screenEditor;

    private final Item item;

    public MainDsVisibilityListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        Field mainDs = screenEditor.form.getField("mainDs");

        boolean nested = (Boolean) item.getItemProperty("nested").getValue();
        // A nested datasource hides mainDs and drops its requirement, leaving the entity class and
        // view fields as they were.
        if (nested) {
            mainDs.setVisible(false);
            mainDs.setRequired(false);
            return;
        }

        Field entityClass = screenEditor.form.getField("entityClassName");
        Field view = screenEditor.form.getField("viewName");

        String tagName = (String) item.getItemProperty("tagName").getValue();
        boolean runtimeDs = "runtimePropsDatasource".equals(tagName);


        // A runtime datasource swaps the entity class for a required main datasource; any other
        // kind requires the entity class instead.
        entityClass.setVisible(!runtimeDs);
        entityClass.setRequired(!runtimeDs);

        // do not show view name for datasources with no datasource
        view.setVisible(!runtimeDs && !ScreenPropertiesPanel.hasNoDatasource(screenEditor, item));

        // A hidden view field is cleared, so no stale view name is kept.
        if (!view.isVisible()) {
            view.setValue(null);
        }

        mainDs.setVisible(runtimeDs);
        mainDs.setRequired(runtimeDs);

        // In both branches, the values on the side that is now hidden are cleared; the mainDs
        // combo is refilled only when it is shown.
        if (runtimeDs) {
            entityClass.setValue(null);
            view.setValue(null);
            ScreenPropertiesPanel.fillMainDsCombo(screenEditor, (BeanItem) item, (ComboBox) mainDs);
        } else {
            mainDs.setValue(null);
        }
    }
}
