/*
 * Reacts to a property change by setting three editor fields from the item's current tagName and
 * nested values. Each call first makes all three visible, then hides them and forces their values
 * for runtimePropsDatasource or nested items. The result therefore depends only on the item's
 * current state, not on earlier calls.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

/**
 * Updates fields that can change their appearance depending on values of other fields
 */
class DynamicFieldsUpdater implements PropertyChangeHandler {

    private Item item;
    final DatasourceEditor editor;

    public DynamicFieldsUpdater(DatasourceEditor editor, Item item) {
        this.editor = editor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        String tagName = (String) item.getItemProperty("tagName").getValue();
        Field fClass = editor.form.getField("datasourceClass");
        Field fDynAttr = editor.form.getField("loadDynamicAttributes");
        Field fAllowCommit = editor.form.getField("allowCommit");

        fClass.setVisible(true);
        fDynAttr.setVisible(true);
        fAllowCommit.setVisible(true);
        // For example, a nested datasource keeps the class field but hides loadDynamicAttributes
        // (forced false) and allowCommit (forced true). runtimePropsDatasource also hides
        // datasourceClass and clears it. The nested value is unboxed, so it must not be null.
        if ("runtimePropsDatasource".equals(tagName) || (boolean) item.getItemProperty("nested").getValue()) {
            if ("runtimePropsDatasource".equals(tagName)) {
                fClass.setVisible(false);
                FormHelper.setPropertyValue(fClass, null);
            }
            fDynAttr.setVisible(false);
            FormHelper.setPropertyValue(fDynAttr, false);
            fAllowCommit.setVisible(false);
            FormHelper.setPropertyValue(fAllowCommit, true);
        }
    }
}
