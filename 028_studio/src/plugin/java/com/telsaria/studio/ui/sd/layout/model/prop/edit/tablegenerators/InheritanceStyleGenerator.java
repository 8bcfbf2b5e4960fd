/*
 * Gives table cells a style name for inheritance: "inherited" for values from a parent and
 * "modified" for overridden ones. A DsPropertyValue row is judged by its own state, except in the
 * "_ACTIONS_" column; other ValueModel rows are judged per column through their properties map. As
 * a side effect, inherited cells in rows without an "id" property are set read-only.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Table;

public class InheritanceStyleGenerator implements Table.CellStyleGenerator {

	protected Table table;

	public InheritanceStyleGenerator(Table table, String... idProperties) {
		this.table = table;
	}

	protected InheritanceState getInheritanceState(Object propertyId, ValueModel item) {

		PropertyValue value = item.getProperties().get(propertyId);

		if (value != null) {
			return value.getState();
		} else {
			return null;
		}
	}

	@Override
	public String getStyle(Table source, Object itemId, Object propertyId) {
		if (propertyId != null) {
			ValueModel item = (ValueModel) table.getItem(itemId).getItemProperty("_ITEM_").getValue();
			if (item instanceof DsPropertyValue) {
				if (item.getInheritanceState() == InheritanceState.PARENT && !"_ACTIONS_".equals(propertyId)) {
					return "inherited";
				}
			} else if (item != null) {

				InheritanceState state = getInheritanceState(propertyId, item);

				if (state != null) {
					switch (state) {
						case PARENT:
							if (item.getProperties().get("id") == null) {
								table.getItem(itemId).getItemProperty(propertyId).setReadOnly(true);
							}
							return "inherited";
						case MODIFIED:
							return "modified";
						default:
							return null;
					}
				} else {
					// With no state for this column, the row's "name" state decides: if it is
					// PARENT and the row has no id, the cell is locked but gets no style.
					state = getInheritanceState("name", item);

					if (state != null && state == InheritanceState.PARENT) {
						if (item.getProperties().get("id") == null) {
							if (table.getItem(itemId).getItemProperty(propertyId) != null) {
								table.getItem(itemId).getItemProperty(propertyId).setReadOnly(true);
							}
						}
					}
				}
			}
		}
		return null;
	}
}
