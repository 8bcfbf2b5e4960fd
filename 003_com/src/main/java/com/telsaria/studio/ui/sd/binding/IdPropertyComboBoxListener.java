/*
 * Refreshes the options of the form's idProperty combo box whenever a watched property changes. It
 * does this only when the edited item's tagName is one of three value datasource kinds, and it
 * leaves the option loading to the owning DatasourceEditor.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;

import java.util.Arrays;

class IdPropertyComboBoxListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private Item item;

    public IdPropertyComboBoxListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        ComboBox idPropertyField = (ComboBox) owner.form.getField("idProperty");
        String tagName = (String) item.getItemProperty("tagName").getValue();
        // Any other tagName, including null, leaves the combo box as it is.
        if (Arrays.asList("valueCollectionDatasource",
                "valueHierarchicalDatasource", "valueGroupDatasource").contains(tagName)) {
            owner.loadIdPropertyOptions((BeanItem)item, idPropertyField);
        }
    }
}
