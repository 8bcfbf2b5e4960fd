/*
 * Rejects any name for which the edited entity's getAttribute lookup finds an attribute. On
 * rejection the error text is replaced with a localized message that includes the name.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import static java.lang.String.format;

class UniqueAttributeNameValidator extends AbstractStringValidatorExt {

  final AttributePropertiesPanel panel;

  public UniqueAttributeNameValidator(AttributePropertiesPanel panel, String message) {
    super(message);
    this.panel = panel;
  }

  @Override
  protected boolean isValidNotEmptyValue(String s) {
    boolean result = panel.entity.getAttribute(s) == null;
    if (!result) {
      // The replaced message stays in place for later failures.
      setErrorMessage(format(panel.msg.getMessage(
        "AttributePropertiesPanel.attributeExists"), s));
    }
    return result;
  }
}
