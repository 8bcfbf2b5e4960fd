/*
 * Shows the neverRefresh field for non-nested datasources whose tagName is neither datasource nor
 * runtimePropsDatasource. Outside loading, it forces the field's value to follow the inheritance
 * state.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class NeverRefreshVisibilityListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private Item item;

    public NeverRefreshVisibilityListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = owner.form.getField("neverRefresh");
        String name = (String) item.getItemProperty("tagName").getValue();
        field.setVisible(!ExceptionFormatter.toBoolean(item.getItemProperty("nested").getValue())
                && !"datasource".equals(name) && !"runtimePropsDatasource".equals(name));
        // Skipped while the owner is loading, so values read from the model are not overwritten.
        if (!owner.loading && field.isVisible()) {
            // An inherited item forces true. If the item is not inherited but the owner's stored
            // inherited flag is still set, the field resets to false. In every other case the
            // user's value stays.
            if (owner.isInherited(item)) {
                FormHelper.setPropertyValue(field, true);
            } else if (owner.inherited) {
                FormHelper.setPropertyValue(field, false);
            }
        }
    }
}
