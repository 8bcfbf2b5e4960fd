/*
 * On every watched change, reloads the options of the form's property combo box for the edited
 * item, leaving the lookup to the owning DatasourceEditor. Unlike the id-property listener, it
 * does not check tagName.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;

class PropertyComboBoxListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private final Item item;

    public PropertyComboBoxListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        ComboBox propertyField = (ComboBox) owner.form.getField("property");
        owner.loadPropertyOptions((BeanItem)item, propertyField);
    }
}
