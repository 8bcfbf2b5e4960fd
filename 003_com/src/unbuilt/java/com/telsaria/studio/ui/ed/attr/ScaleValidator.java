/*
 * Validates scale against precision. A value of -1 is accepted as is. Negative values and values
 * above the item's precision are rejected with localized messages. Its own InvalidValueException
 * passes through unchanged. Any other failure, such as a null value or a null precision, becomes a
 * fixed English message.
 */
package com.telsaria.studio.ui.ed.attr;

import com.vaadin.data.Validator;

class ScaleValidator implements Validator {

  final AttributeFormFieldFactory factory;

  ScaleValidator(AttributeFormFieldFactory factory) {
    this.factory = factory;
  }

  @Override
  public void validate(Object value) {
    try {
      int scale = (Integer) value;
      if (scale == -1) {
        return;
      }
      if (scale < 0) {
        throw new InvalidValueException(factory.panel.msg.get(
            "AttributePropertiesPanel.errorScaleZero"));
      }
      Integer precision = (Integer) factory.panel.attributeItem.getItemProperty("precision").getValue();
      if (scale > precision) {
        throw new InvalidValueException(factory.panel.msg.get(
            "AttributePropertiesPanel.errorPrecisionBiggerScale"));
      }
    } catch (InvalidValueException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidValueException("Scale must be less or equal to precision");
    }
  }
}
