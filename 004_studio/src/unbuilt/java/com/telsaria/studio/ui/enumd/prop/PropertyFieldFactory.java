/*
 * Builds the form's fields: every field is required and full width, and each of the three bound
 * properties gets its own caption and validators or, for type, a different kind of field.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

import java.util.Arrays;

class PropertyFieldFactory extends DefaultFieldFactory {
  final EnumPropertiesPanel panel;

  PropertyFieldFactory(EnumPropertiesPanel panel) {
    this.panel = panel;
  }

  @Override
  public Field createField(Item item, Object propertyId, Component uiContext) {
    Field field = super.createField(item, propertyId, uiContext);
    field.setRequired(true);

    // The default field for type is replaced by an OptionGroup listing every EnumType constant.
    if ("type".equals(propertyId)) {
      OptionGroup optionGroup = new OptionGroup(panel.messages.getMessage("EnumPropertiesPanel.type"), Arrays.asList(EnumType.values()));
      optionGroup.addValueChangeListener(new TypeChangeListener(this));
      optionGroup.setRequired(true);
      field = optionGroup;
    } else if ("className".equals(propertyId)) {
      field.setCaption(panel.messages.getMessage("EnumPropertiesPanel.className"));
      field.addValidator(new ClassNameValidator());
    } else if ("packageName".equals(propertyId)) {
      field.setCaption(panel.messages.getMessage("EnumPropertiesPanel.packageName"));
      field.addValidator(new PackageNameValidator());
      // The package must also pass a check against the project's root package.
      field.addValidator(new RootPackageValidator(panel.projectInfo.getRootPackage()));
    }
    // Text fields show an empty box instead of the text null when the property is null.
    if (field instanceof AbstractTextField) {
      ((AbstractTextField) field).setNullRepresentation("");
    }
    // For example, propertyId className gives "Field className is required" followed by a newline.
    field.setRequiredError(String.format("Field %s is required\n", propertyId));
    field.setWidth("100%");
    return field;
  }
}
