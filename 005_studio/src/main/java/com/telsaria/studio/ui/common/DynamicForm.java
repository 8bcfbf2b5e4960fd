/*
 * Form that lets callers attach actions to property ids and fires them when values change.
 * addAction stores (propertyId, action) pairs in a list, so actions fire in the order they were
 * registered and one id may have several actions. Each field added through addField gets a
 * listener that looks up its id's actions and fires each one with the changed property.
 * initPropertiesActions fires every registered action once against the current item data source.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.Pair;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.Layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DynamicForm extends Form {
	protected List<Pair<Object, PropertyAction>> orderedPropertyActions = new ArrayList<>();

	public DynamicForm() {
		super();
	}

	public DynamicForm(Layout formLayout, FormFieldFactory fieldFactory) {
		super(formLayout, fieldFactory);
	}

	@Override
	public void addField(final Object propertyId, Field field) {
		super.addField(propertyId, field);
		field.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Collection<PropertyAction> propActions = getAllAction(propertyId);
				Property property = event.getProperty();
				if (propActions == null || property == null) {
					return;
				}
				for (PropertyAction action : propActions) {
					action.fire(property);
				}
			}
		});
	}

	/**
	 * Returns a new list, empty when no id matches. Stored ids must be non-null, because equals is
	 * called on them.
	 */
	List<PropertyAction> getAllAction(Object propertyId) {
		List<PropertyAction> result = new ArrayList<>();
		for (Pair<Object, PropertyAction> pairAction : orderedPropertyActions) {
			if (pairAction.first.equals(propertyId)) {
				result.add(pairAction.second);
			}
		}
		return result;
	}

	public void addAction(Object propertyId, PropertyAction action) {
		orderedPropertyActions.add(new Pair<Object, PropertyAction>(propertyId, action));
	}

	public void removeAllActions() {
		orderedPropertyActions.clear();
	}

	public void initPropertiesActions() {
		for (Pair<Object, PropertyAction> pairAction : orderedPropertyActions) {
			if (pairAction.second != null) {
				PropertyAction action = pairAction.second;
				// An item data source must be set first. getItemProperty returns null for an id
				// the item lacks, and the action receives that null as is.
				Property property = getItemDataSource().getItemProperty(pairAction.first);
				action.fire(property);
			}
		}
	}

	@Override
	public void setItemDataSource(Item newDataSource) {
		// Registered actions are cleared before the new item is bound, so they must be added again
		// after every call.
		orderedPropertyActions.clear();
		super.setItemDataSource(newDataSource);
	}
}
