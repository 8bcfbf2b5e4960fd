/*
 * Handles the action button of a `MessageKeyField`. On the first click it builds the field's own
 * `Message` from the template message, rendering expression values with the current string-typed
 * property values. Later clicks reuse that message unchanged. Each click then loads the message
 * into the owner's shared read-only editor and shows it when loading succeeds.
 */
package com.telsaria.studio.ui.sd.dialogs;

import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.common.TextActionListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class MessagePromptListener implements TextActionListener {
    final ScreenTemplatePropertiesLayout owner;
    final Message message;
    final MessageKeyField field;

    MessagePromptListener(MessageKeyField field, ScreenTemplatePropertiesLayout owner, Message message ) {
        this.field = field;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String messageKey) {
        // A null or empty key stops here with a tray notice, so no message is built and no editor
        // is opened.
        if (Strings.isNullOrEmpty(messageKey)) {
            owner.app.showTrayNotification(owner.messages.getMessage("MessagesTemplateEditorPanel.enterMessageKey"));
            return;
        }

        // The message is built only once per field, so property values that change after the first
        // click are not re-rendered into it.
        if (field.message == null) {
            field.message = new Message(message.getKey());
            for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
                String value = entry.getValue();
                // Blank values get no prompt value at all.
                if (StringUtils.isBlank(value)) {
                    continue;
                }

                if (field.isExpression(value)) {
                    // Parameters map each STRING-typed property code to its field's current value;
                    // properties of other types are not visible to the template.
                    Map<String, Object> parameters = new HashMap<>();
                    for (TemplateProperty property : owner.fieldsByProperty.keySet()) {
                        if (property.getPropertyType() == PropertyType.STRING) {
                            Field valueField = owner.fieldsByProperty.get(property);
                            parameters.put(property.getCode(), valueField.getValue());
                        }
                    }
                    try {
                        String processedValue = owner.templateProcessor.processTemplate(value, parameters);
                        field.message.getPromptValues().put(entry.getKey(), processedValue);
                    } catch (Exception e) {
                        owner.logger2.debug("Cannot processed prompt value for template message. "
                                +"Key: "+ entry.getKey()+"; Value: "+value);
                    }
                } else {
                    field.message.getPromptValues().put(entry.getKey(), entry.getValue());
                }
            }
        }

        // The editor instance is shared by every message field, so these flags are reset on each
        // click before the new message is loaded.
        owner.screenEditor.setReadOnly(true);
        owner.screenEditor.setValuesEdited(true);
        // The window is shown only when `loadMessage` reports success.
        if (owner.screenEditor.loadMessage(field.message)) {
            owner.app.showWindow(owner.screenEditor);
        }
    }
}
