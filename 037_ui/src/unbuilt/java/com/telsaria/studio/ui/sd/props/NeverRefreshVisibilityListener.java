/*
 * Shows the neverRefresh field only for non-nested datasources whose tag is neither datasource nor
 * runtimePropsDatasource. It turns the field on when ScreenPropertiesPanel.hasNoDatasource reports
 * true for the item.
 */
package com.telsaria.studio.ui.sd.props;

import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class NeverRefreshVisibilityListener implements PropertyChangeHandler {
    final ScreenPropertiesPanel screenEditor;

    private Item item;

    public NeverRefreshVisibilityListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = screenEditor.form.getField("neverRefresh");

        String tagName = (String) item.getItemProperty("tagName").getValue();
        boolean nested = ExceptionFormatter.toBoolean(item.getItemProperty("nested").getValue());

        boolean noDatasourceTag = "datasource".equals(tagName) || "runtimePropsDatasource".equals(tagName);

        field.setVisible(!nested && !noDatasourceTag);
        // The value is forced to true only while the editor is not suspended, so visibility still
        // updates during suspension but the value does not.
        if (!screenEditor.suspended && field.isVisible()
                && ScreenPropertiesPanel.hasNoDatasource(screenEditor, item)) {
            FormHelper.setPropertyValue(field, true);
        }
    }
}
