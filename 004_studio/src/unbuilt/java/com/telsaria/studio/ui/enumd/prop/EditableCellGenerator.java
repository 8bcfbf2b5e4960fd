/*
 * Generates the editable "name" cells of the values table: each cell is a fresh
 * LocalizableTextField bound to that row's property, so typing writes into the row's EnumValue.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

public class EditableCellGenerator implements Table.ColumnGenerator {

  final ValuesEditor valuesEditor;

  protected EditableCellGenerator(ValuesEditor valuesEditor) {
    this.valuesEditor = valuesEditor;
  }

  public Component createEditor(Table valueTable, final Object itemId, final Object columnId) {
    LocalizableTextField textField = new LocalizableTextField("Value", new NameFieldHandler(this, itemId));
    // The property is read from valuesEditor.valuesTable, not from the valueTable argument.
    textField.setPropertyDataSource(valuesEditor.valuesTable.getItem(itemId).getItemProperty(columnId));
    textField.focus();

    return textField;
  }

  @Override
  public Object generateCell(Table source, Object itemId, Object columnId) {
    return createEditor(source, itemId, columnId);
  }
}
