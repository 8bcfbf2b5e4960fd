/*
 * Validates a name typed for an enum value and, if it passes, records a localized message for that
 * value in the editor's pending message changes. The first failing check shows an error and stops
 * the method. The message is stored against the global module and the enum's package. The app is
 * marked changed only when storing the message reports a change.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.java.JavaSourceParser;
import com.telsaria.studio.common.CollectionUtils;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.InputActionListener;
import com.vaadin.ui.Button.ClickEvent;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class ValueNameConfirmListener implements InputActionListener {
    final ValueNameEditAction parent;
    final Object itemId;

    ValueNameConfirmListener(ValueNameEditAction parent, Object itemId) {
        this.parent = parent;
        this.itemId = itemId;
    }

    @Override
    public void actionPerformed(ClickEvent event, String value) {
        boolean validationOk = true;
        // Checks run in order: empty or null, then the editor's name rule, then Java reserved
        // keywords.
        if(Strings.isNullOrEmpty(value)) {
            parent.editor.app.showError("Validation error", "Name can't be empty");
            validationOk = false;
        } else if(!parent.editor.isValidName(value)) {
            parent.editor.app.showError("Validation error", "Invalid name: " + value);
            validationOk = false;
        } else if(JavaSourceParser.isReservedKeyword(value)) {
            // This error uses the single-argument form of showError, unlike the two checks above.
            parent.editor.app.showError("Value '" + value + "' is a reserved keyword in Java");
            validationOk = false;
        }

        if(!validationOk) {
            return;
        }

        Module defaultMessagePack = parent.editor.project
                .getModule(GlobalModule.class);

        String packageName = parent.editor.enumInfo.getPackageName();
        // The message key is built from the row's current "name" property, not from the value
        // argument that was validated.
        String newLabelName = (String) parent.editor.valuesTable.getItem(itemId)
                .getItemProperty("name")
                .getValue();

        String newLabelValue = parent.editor.findPreviousName(newLabelName);
        String messagesKey = "msg://" + parent.editor.enumInfo.getClassName() + '.' + newLabelName;

        LocMessage localizationValue = LocMessage.create(
                messagesKey,
                CollectionUtils.defaultMap(newLabelName.toLowerCase())
        );

        // reuse the message of the previous name if it has a default value
        if(StringUtils.isNotBlank(newLabelValue) && !Objects.equals(newLabelName, newLabelValue)) {
            String oldValueMessageKey = parent.editor.enumInfo.getClassName() + '.' + newLabelValue;
            LocMessage oldLabelValue = parent.editor.messagesLoader.loadMessage(defaultMessagePack, packageName, oldValueMessageKey);
            // If the old message has no "default" entry, the lowercase default built above is
            // kept.
            if(oldLabelValue.getValues().get("default") != null) {
                localizationValue = oldLabelValue;
            }
        }

        boolean changed = parent.editor.messagesChanges.setMessage(
                defaultMessagePack,
                packageName,
                messagesKey,
                localizationValue
        );

        if(changed) {
            parent.editor.app.markChanged(parent.editor.messagesChanges);
        }
    }
}
