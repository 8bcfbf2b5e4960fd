/*
 * Writes a committed localized message back into the constraint form's message property. The
 * message is wrapped in braces and carries the message pack when that pack differs from the
 * entity's own.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;

import java.util.Objects;

class MessageCommitListener implements LocMessageEditor.CommitListener {
    private ConstraintForm constraintForm;
    private String messagePack;
    private String defaultMessagePack;

    public MessageCommitListener(ConstraintForm constraintForm, String messagePack, String defaultMessagePack) {
        this.constraintForm = constraintForm;
        this.messagePack = messagePack;
        this.defaultMessagePack = defaultMessagePack;
    }

    @Override
    public void afterCommit(String message) {
        StringBuilder messageBuilder = new StringBuilder(message);
        // a pack other than the entity's own one is written right after the "msg://" prefix
        if (!Objects.equals(messagePack, defaultMessagePack)) {
            // The slash is inserted first, so the pack inserted at the same offset ends up in
            // front of it.
            messageBuilder.insert("msg://".length(), "/");
            messageBuilder.insert("msg://".length(), messagePack);
        }

        messageBuilder.insert(0, "{");
        messageBuilder.append("}");
        constraintForm.setPropertyValue("message", messageBuilder.toString());
    }
}
