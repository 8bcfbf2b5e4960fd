/*
 * A disabled text field that shows a template message's key, and whose action button opens the
 * message editor through a `MessagePromptListener`.
 */
package com.telsaria.studio.ui.sd.dialogs;

import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.ui.common.LocalizableTextField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class MessageKeyField extends LocalizableTextField {
    /**
     * Starts as null, because the constructor stores the template message only in the listener;
     * the listener fills this on the first button click, and `afterSave` treats null as "never
     * opened".
     */
    Message message;
    final ScreenTemplatePropertiesLayout owner;

    public MessageKeyField(ScreenTemplatePropertiesLayout owner, Message message) {
        super("");
        this.owner = owner;
        textField.setEnabled(false);
        setText(message.getKey());
        setActionListener(new MessagePromptListener(this, owner, message));
    }

    /**
     * A value counts as an expression if it has a `$` anywhere, or both `<%` and `%>`; for
     * example, "Hi ${user}" is true and "50%" is false.
     */
    protected boolean isExpression(@Nonnull String s) {
        Checks.checkNotNull(s, "Source is null");
        return s.contains("$") || (s.contains("<%") && s.contains("%>"));
    }

    @Nullable
    public Message getMessage() {
        return message;
    }
}
