/*
 * Builds a cell editor as a full-width combo box over a fixed option collection, bound to the
 * cell's property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

import java.util.Collection;

public class SelectColumnGenerator implements Table.ColumnGenerator {
    /**
     * The same collection is passed to every combo box this generator creates.
     */
    protected Collection<Object> options;
    private boolean headless;

    public SelectColumnGenerator(Collection<Object> options, boolean headless) {
        this.options = options;
        this.headless = headless;
    }

    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        ComboBox comboBox = new ComboBox("", options);
        comboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (headless) {
            // setStyleName replaces the box's other style names with the headless style.
            comboBox.setStyleName("headless-combo-box");
        }
        comboBox.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        // CONTAINS filtering matches typed text anywhere in an option's caption, not only at its
        // start.
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        return comboBox;
    }
}
