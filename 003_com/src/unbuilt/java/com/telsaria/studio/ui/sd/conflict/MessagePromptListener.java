/*
 * Handles the action button of a MessageField. An empty key gets a warning and stops there. On the
 * first action it builds the field's own TemplateLocMessage under the template message's key. Each
 * non-blank localized value becomes a prompt value: it is copied literally, or, if the field
 * treats it as an expression, rendered through the owner's templateEngine with the current ENTITY
 * property values as parameters. It then opens the owner's LocMessageEditor in read-only mode with
 * saving suppressed, and shows the window only if selectMessage returns true.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;

class MessagePromptListener implements LocalizableTextField.Action {
    final ScreenTemplatePropertiesLayout owner;
    final TemplateLocMessage message;
    final MessageField field;

    MessagePromptListener(MessageField field, ScreenTemplatePropertiesLayout owner, TemplateLocMessage message) {
        this.field = field;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String key) {
        if (Strings.isNullOrEmpty(key)) {
            field.owner.app.showWarning(field.owner.messages.getMessage("MessagesTemplateEditorPanel.enterMessageKey"));
            return;
        }

        // The copy is built only once. Later actions reuse the stored message and the prompt
        // values rendered at that first action.
        if (field.message == null) {
            field.message = new TemplateLocMessage(message.getKey());

            for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
                String locValue = entry.getValue();
                if (StringUtils.isBlank(locValue)) continue;

                if (field.isExpression(locValue)) {
                    // Parameters are keyed by property code and hold each ENTITY field's current
                    // value. Properties of other types are not passed to the template.
                    Map<String, Object> params = new HashMap<>();
                    for (TemplateProperty prop : field.owner.fieldsByProperty.keySet()) {
                        if (prop.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                            Field entityField = field.owner.fieldsByProperty.get(prop);
                            params.put(prop.getCode(), entityField.getValue());
                        }
                    }

                    try {
                        String prompt = field.owner.templateEngine.processTemplate(locValue, params);
                        field.message.getPromptValues().put(entry.getKey(), prompt);
                    } catch (Exception e) {
                        // A value that fails to render is logged at debug level and left out of
                        // the prompt values, and the other locales are still processed.
                        field.owner.log.debug("Cannot processed prompt value for template message. Key: " + entry.getKey() + "; Value: " + locValue);
                    }
                } else {
                    field.message.getPromptValues().put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Both flags are set before selectMessage, so the editor opens unable to save or edit.
        field.owner.panel.setSuppressSave(true);
        field.owner.panel.setReadOnly(true);

        if (field.owner.panel.selectMessage(field.message)) {
            field.owner.app.showWindow(field.owner.panel);
        }
    }
}
