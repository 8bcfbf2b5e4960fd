/*
 * Handles the action of the localizable name field: it checks that a name was entered and then
 * opens the dialog for editing the attribute's localized caption. It reads the entity, the form
 * item and its shared services through the factory's panel. It also chooses the default caption to
 * offer: one derived from the attribute name, or a stored message kept under an earlier title.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.google.common.base.Strings;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.TextActionListener;
import com.vaadin.ui.Button;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class AttributeSaveHandler implements TextActionListener {
    final FormFieldFactory factory;

    AttributeSaveHandler(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void actionPerformed(Button.ClickEvent clickEvent, String enteredValue) {
        // A null or empty name only shows a hint, because the message key below is built from the
        // name.
        if (Strings.isNullOrEmpty(enteredValue)) {
            factory.panel.app.showNotification(factory.panel.messages.getMessage("AttributePropertiesPanel.enterAttributeName"));
            return;
        }

        Module module = factory.panel.entity.getModule();
        String attributeInterface = factory.panel.entity.getPackageName();
        String key = "msg://" + factory.panel.entity.getClassName() + "." + factory.panel.attributeItem.getItemProperty("name").getValue();
        String actualName = ((Attribute) factory.panel.attributeItem.getBean()).getName();
        // The fallback caption comes from CaptionFormatter applied to the bean's own name, not to
        // the form value.
        LocalizedMessage defaultCaption = LocalizedMessage.create(key,
                CaptionFormatter.toCaption(actualName, true));
        // If the panel's title is set and differs from the bean name, the attribute was renamed,
        // so the caption stored under the old "ClassName.title" key is reused. It is used only
        // when it has a "default" value.
        if (StringUtils.isNotBlank(factory.panel.title) && !Objects.equals(actualName, factory.panel.title)) {
            String previousKey = factory.panel.entity.getClassName() + "." + factory.panel.title;
            LocalizedMessage localizedMessage = factory.panel.dataProvider.loadMessage(module,
                    attributeInterface, previousKey);
            if (localizedMessage.getValues().get("default") != null) {
                defaultCaption = localizedMessage;
            }
        }
        // The dialog opens only when the UI context accepts the prepared key and caption.
        if (factory.panel.uiContext.prepare(module, attributeInterface, key, defaultCaption)) {
            factory.panel.app.openDialog(factory.panel.uiContext);
        }
    }
}
