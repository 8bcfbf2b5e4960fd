/*
 * Handles confirmation of a new localized name for an enum attribute row. It validates the entered
 * text, then writes a message for the attribute through messageUpdater and registers the change
 * with the app. All state comes through form.owner, which supplies the app, project, enum model,
 * item container and message loader and updater.
 */
package com.telsaria.studio.ui.attributes;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class AttributeNameListener implements LocalizableTextField.Action {
    final Object itemId;
    final AttributeEditAction form;

    AttributeNameListener(AttributeEditAction form, Object itemId) {
        this.form = form;
        this.itemId = itemId;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String newValue) {
        boolean valid = true;

        // The checks run in order and only the first failure shows its error: empty text, then a
        // name rejected by owner.isValidName, then a Java reserved keyword.
        if (Strings.isNullOrEmpty(newValue)) {
            form.owner.app.showError("Validation error",
                                                    "Name can't be empty");
            valid = false;
        } else if (!form.owner.isValidName(newValue)) {
            form.owner.app.showError("Validation error",
                                                    "Invalid name: " + newValue);
            valid = false;
        } else if (EntitySourceStore.isReservedKeyword(newValue)) {
            form.owner.app.showError("Value '" + newValue + "' is a reserved keyword in Java");
            valid = false;
        }
        if (valid) {
            Module module = form.owner.project.getModule(CommonDependencyGroup.class);
            String packageName = form.owner.enumModel.getPackageName();
            String attrName = (String) form.owner.container.getItem(itemId).getItemProperty("name").getValue();
            String oldLocalizedValue = form.owner.getAttributeNameValue(attrName);
            String defMsgKey = "msg://" + form.owner.enumModel.getClassName() + "." + attrName;
            LocalizedMessage defLocalizedMessage = LocalizedMessage.create(defMsgKey, ExceptionFormatter.format(attrName.toLowerCase()));

            if (StringUtils.isNotBlank(oldLocalizedValue) && !Objects.equals(attrName, oldLocalizedValue)) {
                // Maybe the messages contain an old localized value for the attribute.
                // If yes - use it instead of default value
                String oldMsgKey = form.owner.enumModel.getClassName() + "." + oldLocalizedValue;
                LocalizedMessage oldLocalizedMessage = form.owner.messageLoader.load(module, packageName, oldMsgKey);
                if (oldLocalizedMessage.getValues().get("default") != null) {
                    defLocalizedMessage = oldLocalizedMessage;
                }
            }

            // The change is registered only when update reports that something was written.
            if (form.owner.messageUpdater.update(module, packageName, defMsgKey, defLocalizedMessage)){
                form.owner.app.registerChanges(form.owner.messageUpdater);
            }
        }
    }
}
