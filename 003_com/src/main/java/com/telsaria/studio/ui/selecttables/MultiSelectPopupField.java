/*
 * A custom Vaadin field whose face is a link-styled popup button; the popup holds an "enabled"
 * checkbox above a multi-select option group. Two package listeners keep them in step: option
 * changes set the checkbox, checkbox changes set the options, and each then fires this field's
 * value change and writes the resolved selection into the button caption. The value is not stored
 * but resolved on each read: selectedItems while the box is checked, otherwise the option group's
 * own selection.
 */
package com.telsaria.studio.ui.selecttables;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.Set;

import org.vaadin.hene.popupbutton.PopupButton;

public class MultiSelectPopupField extends CustomField<Set> {

	PopupButton popup;
	OptionGroup options;
	CheckBox enabledBox;
	
	/**
	 * Given by the caller through setSelectedItems and null until then; checking the box selects
	 * these ids, and resolveValue reports this set while the box stays checked.
	 */
	Set selectedItems;

	// guard flags that keep the two listeners from re-triggering each other
	boolean updatingFromCheckBox;
	
	boolean updatingFromOptions;
	
	public MultiSelectPopupField() {
		super();
		setImmediate(true);
		
		popup = new PopupButton();
		popup.setImmediate(true);
		popup.setStyleName("link");
		
		options = new OptionGroup();
		options.setImmediate(true);
		options.setMultiSelect(true);
		options.addValueChangeListener(new OptionGroupChangeListener(this));
		
		VerticalLayout popupLayout = new VerticalLayout();
		popupLayout.setSizeUndefined();
		popupLayout.setMargin(true);
		
		enabledBox = new CheckBox("enabled");
		enabledBox.addValueChangeListener(new CheckBoxChangeListener(this));
		popupLayout.addComponent(enabledBox);
		popupLayout.addComponent(options);
		
		popup.setContent(popupLayout);
		
	}
	
	public Set getSelectedItems() {
		return selectedItems;
	}
	
	public void setSelectedItems(Set selectedItems) {
		this.selectedItems = selectedItems;
	}
	
	@Override
	protected Component initContent() {
		return popup;
	}

	@Override
	public Class<? extends Set> getType() {
		return Set.class;
	}
	
	public Set resolveValue() {
		Object value = options.getValue();
		// When the option group holds no Set, e.g. null, the result is an empty set whatever the
		// checkbox says.
		if (value instanceof Set) {
			boolean enabled = enabledBox.getValue();
			if (enabled) {
				return selectedItems;
			} else {
				return (Set) value;
			}
		}
		return Collections.emptySet();
	}
	
	@Override
	public Set getValue() {
		return resolveValue();
	}

	/**
	 * Opens AbstractField's notification to the listeners of this package (CheckBoxChangeListener,
	 * OptionGroupChangeListener), which fire it after changing the options.
	 */
	@Override
	protected void fireValueChange(boolean repaintIsNotNeeded) {
		super.fireValueChange(repaintIsNotNeeded);
	}
}
