/*
 * Computes a row's status from its name property by checking the owner's applied, new and excluded
 * collections in that order. The first match wins, and a name found in none reads 'to be deleted'.
 */
package com.telsaria.studio.ui.dbstatus;

import com.vaadin.data.Item;
import com.vaadin.ui.Table;

class StatusColumnGenerator implements Table.ColumnGenerator {
	final DbStatusDialog owner;

	StatusColumnGenerator(DbStatusDialog dbStatusDialog) {
		this.owner = dbStatusDialog;
	}

	@Override
	public Object generateCell(Table source, Object itemId, Object columnId) {
		final Item item = owner.table.getItem(itemId);

		if (owner.appliedNames.contains(item.getItemProperty("name").getValue()))
			return "applied";

		if (owner.newNames.containsKey(item.getItemProperty("name").getValue()))
			return "new";

		if (owner.excludedNames.containsKey(item.getItemProperty("name").getValue()))
			return "excluded";

		return "to be deleted";
	}
}
