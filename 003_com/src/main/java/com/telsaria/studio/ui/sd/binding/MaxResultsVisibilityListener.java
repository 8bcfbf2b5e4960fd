/*
 * Shows the form's maxResults field only for a datasource that is a collection, is not nested and
 * is not inherited. It reads the nested and collection flags from the edited item and asks the
 * owning editor about inheritance.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class MaxResultsVisibilityListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private Item item;

    public MaxResultsVisibilityListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = owner.form.getField("maxResults");
        boolean nested = ExceptionFormatter.toBoolean(item.getItemProperty("nested").getValue());
        boolean collection = ExceptionFormatter.toBoolean(item.getItemProperty("collection").getValue());
        if (!nested && collection && !owner.isInherited(item)) {
            field.setVisible(true);
        } else {
            field.setVisible(false);
            // The value is cleared when the field is hidden, so a hidden field holds no leftover
            // limit.
            field.setValue("");
        }
    }
}
