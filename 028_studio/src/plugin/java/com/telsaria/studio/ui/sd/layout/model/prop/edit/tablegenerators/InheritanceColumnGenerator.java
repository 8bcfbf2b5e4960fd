/*
 * Wraps an editor field built by a subclass for a table cell, and disables it when the row's
 * hidden "_ITEM_" property holds a DsPropertyValue in state PARENT. A null item id, a missing
 * "_ITEM_" property or any other value type leaves the field as the subclass created it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Table;

public abstract class InheritanceColumnGenerator implements Table.ColumnGenerator {

	protected abstract Field createField(Table source, Object itemId, Object columnId);

	@Override
	public Object generateCell(Table source, Object itemId, Object columnId) {
		Field<?> field = createField(source, itemId, columnId);
		if (itemId == null) {
			return field;
		}
		Property<Object> property = source.getItem(itemId).getItemProperty("_ITEM_");
		if (property == null) {
			return field;
		}
		Object itemProperty = property.getValue();
		if (itemProperty instanceof DsPropertyValue) {
			InheritanceState state = ((DsPropertyValue) itemProperty).getInheritanceState();

			field.setEnabled(state == null || state != InheritanceState.PARENT);
		}
		return field;
	}

}
