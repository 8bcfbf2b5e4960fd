/*
 * Supplies a full-width ComboBox cell editor over fixed options, each shown by its caption key,
 * with contains-style filtering; disabling of inherited rows comes from
 * InheritanceColumnGenerator. Options come either as a caption-to-value map or as a collection
 * keyed by toString.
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
	/**
	 * Read at each createField call, so changing it affects only cells generated afterwards.
	 */
	private boolean isNullSelectionAllowed = true;

	public SelectColumnGenerator(Collection<?> items, boolean headless) {
		// Collectors.toMap throws IllegalStateException if two items share a toString value.
		options = items.stream().collect(Collectors.toMap(Object::toString, Function.identity()));
		this.headless = headless;
	}

	public SelectColumnGenerator(@SuppressWarnings("SameParameterValue") Map<String, ?> options, boolean headless) {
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
			comboBox.addItem(entry.getValue());
			comboBox.setItemCaption(entry.getValue(), entry.getKey());
		}
		comboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
		if (headless) {
			comboBox.setStyleName("headless-combo-box");
		}
		comboBox.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
		comboBox.setFilteringMode(FilteringMode.CONTAINS);
		comboBox.setNullSelectionAllowed(isNullSelectionAllowed);
		return comboBox;
	}
}
