/*
 * Builds a filtering combo box for a cell from a fixed map of caption to option value. It inherits
 * the parent-state disabling from InheritanceColumnGenerator.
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

    public SelectColumnGenerator(Collection<?> options, boolean headless) {
        // Each option's toString becomes its caption; two options with the same string make toMap
        // throw IllegalStateException.
        this.options = options.stream().collect(Collectors.toMap(Object::toString, Function.identity()));
        this.headless = headless;
    }

    public SelectColumnGenerator(Map<String, ?> options, boolean headless) {
        this.options = options;
        this.headless = headless;
    }

    @Override
    protected Field createField(Table source, Object itemId, Object columnId) {
        ComboBox comboBox = new ComboBox("");
        // The values are the item ids and the map keys are only captions, so the bound property
        // receives the value object, not its caption.
        for (Map.Entry<String, ?> e : options.entrySet()) {
            comboBox.addItem(e.getValue());
            //noinspection unchecked
            comboBox.setItemCaption(e.getValue(), e.getKey());
        }
        comboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (headless)
            comboBox.setStyleName("headless-combo-box");

        comboBox.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        // CONTAINS lets typed text match any part of a caption.
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        return comboBox;
    }
}
