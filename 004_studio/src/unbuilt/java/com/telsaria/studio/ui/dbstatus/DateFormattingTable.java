/*
 * Table that shows the lastTimeModified column as a short date and time in the default locale,
 * leaving other columns and null values to the standard formatting.
 */
package com.telsaria.studio.ui.dbstatus;

import com.vaadin.data.Property;
import com.vaadin.ui.Table;

import java.text.DateFormat;
import java.util.Date;

class DateFormattingTable extends Table {
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	final DbStatusDialog owner;


	DateFormattingTable(DbStatusDialog dbStatusDialog) {
		this.owner = dbStatusDialog;
	}

	@Override
	protected String formatPropertyValue(Object rowId, Object colId, Property property) {
		if (colId == "lastTimeModified" && property.getValue() != null) {
			// The cast requires that column to hold java.util.Date values.
			return dateFormat.format((Date) property.getValue());
		}
		return super.formatPropertyValue(rowId, colId, property);
	}
}
