/*
 * Refills the idProperty combo box of the properties form when the edited datasource is one of the
 * value datasource kinds.
 */
package com.telsaria.studio.ui.sd.props;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;

import java.util.Arrays;

class IdPropertyListener implements PropertyChangeHandler {
    final ScreenPropertiesPanel screenEditor;

    private Item item;

    public IdPropertyListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        ComboBox idPropertyField = (ComboBox) screenEditor.form.getField("idProperty");

        String tagName = (String) item.getItemProperty("tagName").getValue();

        // Only the three value datasource tags trigger a refill; for any other tag the combo box
        // is left as it is. The item must be a BeanItem, since it is cast to one.
        if (Arrays.asList("valueCollectionDatasource",
                "valueHierarchicalDatasource",
                "valueGroupDatasource").contains(tagName)) {
            screenEditor.fillIdPropertyCombo((BeanItem) item, idPropertyField);
        }
    }
}
