/*
 * Decides whether a table item stays visible by checking if its "name" property contains the
 * page's current filter text, which is read live from the page's filter field each time an item is
 * tested.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.vaadin.data.Container;
import com.vaadin.data.Item;

import org.apache.commons.lang.StringUtils;

public class ItemNameFilter implements Container.Filter {
    final ThemeVariablesPage page;

    public ItemNameFilter(ThemeVariablesPage page) {
        this.page = page;
    }

    @Override
    public boolean passesFilter(Object itemId, Item item) {

        String filterValue = page.filterField.getValue();
        if(StringUtils.isBlank(filterValue))
            return true;

        // The match is a case-sensitive substring test: with a filter of "Color", the name
        // "buttonColor" passes and "buttoncolor" does not.
        String name = (String) item.getItemProperty("name").getValue();
        return name.contains(filterValue);
    }

    @Override
    public boolean appliesToProperty(Object propertyId) {
        // Returning false means no property change re-triggers this filter on its own.
        return false;
    }
}
