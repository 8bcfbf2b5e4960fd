package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.Enum;
import com.vaadin.data.Property;

/**
 * Sends the chosen type to ValuesEditor so later id checks follow it. The cast relies on the
 * option values being Enum.Type.
 */
class TypeChangeListener implements Property.ValueChangeListener {
  final EnumPropertiesPanel panel;

  TypeChangeListener(EnumPropertiesPanel panel) {
    this.panel = panel;
  }

  @Override
  public void valueChange(Property.ValueChangeEvent event) {
    panel.valuesTable.setEnumType((Enum.Type) event.getProperty().getValue());
  }
}
