/*
 * Checks that precision is not less than the scale held in the attribute item, and skips the check
 * for -1. Any exception during the check is rethrown as an InvalidValueException carrying the
 * original message. This includes its own exception, a failed cast and null unboxing.
 */
package com.telsaria.studio.ui.ed.attr;

import com.vaadin.data.Validator;

class PrecisionValidator implements Validator {

  final AttributeFormFieldFactory factory;

  PrecisionValidator(AttributeFormFieldFactory factory) {
    this.factory = factory;
  }

  @Override
  public void validate(Object value) {
    try {
      Integer scale = (Integer) factory.panel.attributeItem.getItemProperty("scale").getValue();
      Integer precision = (Integer) value;
      if (precision == -1) {
        return;
      }
      if (precision < scale) {
        throw new InvalidValueException(factory.panel.msg.get(
            "AttributePropertiesPanel.errorPrecisionBiggerScale"));
      }
    } catch (Exception e) {
      throw new InvalidValueException(e.getMessage());
    }
  }
}
