/*
 * Renders a column as a filtering combo box whose options come from a map of caption to value,
 * with PARENT-state disabling from InheritanceColumnGenerator. The null-selection flag is read
 * each time a field is created, so changing it only affects cells generated later. The headless
 * option adds the "headless-combo-box" style.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Table;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SelectColumnGenerator extends InheritanceColumnGenerator {
    protected Map<String, ?> options;
    private boolean headless;
    private boolean isNullSelectionAllowed = true;

    public SelectColumnGenerator(Collection<?> options, boolean headless) {
        // Each option's toString becomes its caption. Collectors.toMap throws
        // IllegalStateException if two options share the same toString, and it also fails on null
        // elements.
        this.options = options.stream().collect(Collectors.toMap(Object::toString, Function.identity()));
        this.headless = headless;
    }

    public SelectColumnGenerator(Map<String, ?> options, boolean headless) {
        // The map is stored as given, so later changes to it show up in cells created afterwards.
        this.options = options;
        this.headless = headless;
    }

    public boolean isNullSelectionAllowed() {
        return isNullSelectionAllowed;
    }

    public void setNullSelectionAllowed(boolean nullSelectionAllowed) {
        isNullSelectionAllowed = nullSelectionAllowed;
    }

    @Override
    protected Field createField(Table source, Object itemId, Object columnId) {
        ComboBox comboBox = new ComboBox("");
        for (Map.Entry<String, ?> entry : options.entrySet()) {
            // The option value is the item id and the map key is only its caption, so the bound
            // property receives the value object rather than the text.
            comboBox.addItem(entry.getValue());
            comboBox.setItemCaption(entry.getValue(), entry.getKey());
        }
        comboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (headless) {
            comboBox.setStyleName("headless-combo-box");
        }
        comboBox.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        // With CONTAINS filtering, typed text matches anywhere in a caption, not just at its
        // start.
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        comboBox.setNullSelectionAllowed(isNullSelectionAllowed);
        return comboBox;
    }
}
