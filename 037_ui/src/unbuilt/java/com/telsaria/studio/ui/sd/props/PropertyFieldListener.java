/*
 * Refills the property combo box of the properties form from the edited item on every change of
 * the watched property. The item must be a BeanItem, since it is cast to one.
 */
package com.telsaria.studio.ui.sd.props;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;

class PropertyFieldListener implements PropertyChangeHandler {
    final ScreenPropertiesPanel screenEditor;

    private final Item item;

    public PropertyFieldListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        ComboBox propertyField = (ComboBox) screenEditor.form.getField("property");
        screenEditor.fillPropertyCombo((BeanItem) item, propertyField);
    }
}
