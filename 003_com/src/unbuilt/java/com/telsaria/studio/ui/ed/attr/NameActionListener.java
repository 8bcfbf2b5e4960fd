/*
 * Handles the action button of the attribute name field by saving a localized caption for the
 * attribute. The message key comes from the entity class name plus the name held in the form item.
 * The default text comes from the bean's current name, and an existing title message can take its
 * place. The parent window closes once saving succeeds.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

import java.util.Objects;

import static org.apache.commons.lang.StringUtils.isNotBlank;

class NameActionListener implements LocalizableTextField.Action {

  final AttributeFormFieldFactory factory;

  NameActionListener(AttributeFormFieldFactory factory) {
    this.factory = factory;
  }

  @Override
  public void actionPerformed(Button.ClickEvent event, String newName) {
    // newName is only checked for being null or empty. The key and the text below come from the
    // item and the bean.
    if (Strings.isNullOrEmpty(newName)) {
      factory.panel.app.showNotification(
          factory.panel.msg.get("AttributePropertiesPanel.enterAttributeName"));
      return;
    }

    Module module = factory.panel.entity.getModule();
    String packageName = factory.panel.entity.getPackageName();
    String currentKey = "msg://" + factory.panel.entity.getClassName() + "." + factory.panel.attributeItem.getItemProperty("name").getValue();

    String oldName = ((EntityAttribute) factory.panel.attributeItem.getBean()).getName();
    LocalizedMessage localizedMessage = LocalizedMessage.of(currentKey, ExceptionFormatter.format(oldName, true));

    // The title message replaces the default text only when all three hold: the title is
    // non-blank, it differs from the old name, and the loaded message has a "default" value.
    if (isNotBlank(factory.panel.title) && !Objects.equals(oldName, factory.panel.title)) {
      String titleKey = factory.panel.entity.getClassName() + "." + factory.panel.title;
      LocalizedMessage titleMessage = factory.panel.dataContext.loadMessage(module, packageName, titleKey);
      if (titleMessage.getValues().get("default") != null)
        localizedMessage = titleMessage;
    }

    boolean success = factory.panel.parentWindow.saveMessage(module, packageName, currentKey, localizedMessage);
    if (success) {
      factory.panel.app.closeWindow(factory.panel.parentWindow);
    }
  }
}
