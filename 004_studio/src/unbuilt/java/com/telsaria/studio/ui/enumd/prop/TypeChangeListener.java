package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.EnumType;
import com.vaadin.data.Property;

/**
 * Sends the chosen type to ValuesEditor so later id checks follow it. The cast relies on the
 * option values being EnumType.
 */
class TypeChangeListener implements Property.ValueChangeListener {
  final PropertyFieldFactory factory;

  TypeChangeListener(PropertyFieldFactory factory) {
    this.factory = factory;
  }

  @Override
  public void valueChange(Property.ValueChangeEvent event) {
    factory.panel.valuesEditor.setEnumType((EnumType) event.getProperty().getValue());
  }
}
