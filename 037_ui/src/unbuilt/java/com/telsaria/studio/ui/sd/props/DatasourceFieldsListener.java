/*
 * Shows or hides the datasource class, dynamic attributes and commit fields of the properties
 * form, depending on the datasource's tag name and nested flag.
 */
package com.telsaria.studio.ui.sd.props;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class DatasourceFieldsListener implements PropertyChangeHandler {
    final ScreenPropertiesPanel screenEditor;

    private Item item;

    public DatasourceFieldsListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        String tagName = (String) item.getItemProperty("tagName").getValue();
        Field datasourceClass = screenEditor.form.getField("datasourceClass");
        Field loadDynamicAttributes = screenEditor.form.getField("loadDynamicAttributes");
        Field allowCommit = screenEditor.form.getField("allowCommit");

        // Every change starts with all three fields visible, so fields hidden by an earlier call
        // reappear when their case no longer applies.
        datasourceClass.setVisible(true);
        loadDynamicAttributes.setVisible(true);
        allowCommit.setVisible(true);

        boolean runtimeDs = "runtimePropsDatasource".equals(tagName);

        // Runtime and nested datasources both hide the dynamic attributes field, forced to false,
        // and the commit field, forced to true. Only a runtime datasource also hides and clears
        // its class. The nested property must hold a non-null Boolean, since it is unboxed.
        if (runtimeDs || (Boolean) item.getItemProperty("nested").getValue()) {
            if (runtimeDs) {
                datasourceClass.setVisible(false);
                FormHelper.setPropertyValue(datasourceClass, null);
            }

            loadDynamicAttributes.setVisible(false);
            FormHelper.setPropertyValue(loadDynamicAttributes, false);

            allowCommit.setVisible(false);
            FormHelper.setPropertyValue(allowCommit, true);
        }
    }
}
