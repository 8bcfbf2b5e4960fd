/*
 * A text field for one template localization message. It shows the message key with the text box
 * disabled, and its action hands off to MessagePromptListener. isExpression decides whether a
 * localized value is rendered as a template or copied as plain text.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.ui.common.LocalizableTextField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;

class MessageField extends LocalizableTextField {
    final ScreenTemplatePropertiesLayout owner;
    /**
     * Starts null, because the constructor does not store its message argument here.
     * MessagePromptListener builds it on the first action, and getMessage returns null until then.
     */
    TemplateLocMessage message;

    public MessageField(ScreenTemplatePropertiesLayout owner, TemplateLocMessage message) {
        super("");
        this.owner = owner;
        textField.setEnabled(false);
        setText(message.getKey());
        setActionHandler(new MessagePromptListener(this, owner, message));
    }

    @Override
    protected boolean isExpression(@Nonnull String locText) {
        Checks.checkNotNull(locText, "Source is null");

        // A value counts as an expression if it contains any "$", or if it contains both "<%" and
        // "%>". For example, "Hi ${name}" and "<% x %>" match, while "50%>" alone does not.
        boolean isExpr = locText.contains("$");
        isExpr = isExpr || (locText.contains("<%") && locText.contains("%>"));

        return isExpr;
    }

    @Nullable
    public TemplateLocMessage getMessage() {
        return message;
    }
}
