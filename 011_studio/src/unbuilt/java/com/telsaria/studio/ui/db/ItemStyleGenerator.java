/*
 * Gives each table cell a style from the owner: "new" for items it flags as new, "to-delete" for
 * names not in knownNames, otherwise empty.
 */
package com.telsaria.studio.ui.db;

import com.vaadin.data.Item;
import com.vaadin.ui.Table;

class ItemStyleGenerator implements Table.CellStyleGenerator {
    final ItemTableView owner;

    ItemStyleGenerator(ItemTableView owner) {
        this.owner = owner;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        Item item = owner.table.getItem(itemId);
        String style = "";
        // An id with no item gets the empty style.
        if (item != null) {
            if (owner.isNewItem(item)) {
                style = "new";
            } else if (!owner.knownNames.contains(item.getItemProperty("name").getValue())) {
                style = "to-delete";
            }
        }
        return style;
    }
}
