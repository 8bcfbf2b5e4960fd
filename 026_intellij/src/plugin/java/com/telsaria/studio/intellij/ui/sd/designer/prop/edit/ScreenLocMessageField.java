/*
 * A text field that opens a localized-message editor for a screen's messages pack. createEditor
 * reads the field text and sorts it into plain or unrecognised text versus a key reference. It
 * then loads or builds a LocMessage, stores the default pack, effective pack and module on the
 * field, and configures the editor builder. Keys for new messages come from the optional
 * default-key supplier and get a numeric suffix until they are unique in the pack. Without an
 * explicit listener, committing the editor writes the message key back into the field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.md.CaptionLoadingFacade;
import com.telsaria.studio.backend.md.HardcodedMessage;
import com.telsaria.studio.backend.md.KeyMessage;
import com.telsaria.studio.backend.md.MainMessagePack;
import com.telsaria.studio.backend.md.MessageInfo;
import com.telsaria.studio.backend.md.QualifierMessagePack;
import com.telsaria.studio.backend.md.UnknownMessage;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor.Builder;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor.CommitListener;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Localized Message Field that edits screen messages in the Localized Message Editor
 */
public class ScreenLocMessageField extends LocMessageField {

    private Screen screen;
    /**
     * Optional; while null, no key is generated, and plain text is used as its own key.
     */
    private Supplier<String> defaultKeySupplier;
    private CommitListener commitListener;
    /**
     * On by default; the chosen value is passed through StudioUtils.makeNaturalMessage before it
     * becomes the message's default value.
     */
    private boolean makeNaturalMessage = true;


    public ScreenLocMessageField(Project project, Screen screen) {
        this(project, screen, null);
    }

    public ScreenLocMessageField(Project project, Screen screen, @Nullable CommitListener commitListener) {
        super(project);
        this.screen = screen;

        // A null listener falls back to setMessageKey, so the committed key replaces the field's
        // text.
        if (commitListener != null)
            this.commitListener = commitListener;
        else
            this.commitListener = this::setMessageKey;
    }

    public void setDefaultKeySupplier(Supplier<String> defaultKeySupplier) {
        this.defaultKeySupplier = defaultKeySupplier;
    }

    public void makeNaturalMessage(boolean makeNaturalMessage) {
        this.makeNaturalMessage = makeNaturalMessage;
    }

    @Nullable
    @Override
    protected LocMessageEditor createEditor() {
        Module module = screen.getModule();

        LocMessageLoader messageLoader = LocMessageLoader.getInstance(project);
        String messagePack = screen.getMessagesPack();
        String text = getText();
        // No editor is created (null is returned) when the screen has no module or checkMessage
        // rejects the pack; only the pack check shows a warning.
        if (module != null && checkMessage(messagePack, text)) {
            LocMessage msg = null;
            boolean msgPackUsedDefault = false;
            String resultMessagePack = messagePack;

            String defaultKey = null;
            if (defaultKeySupplier != null) {
                defaultKey = defaultKeySupplier.get();
            }

            if (StringUtil.isNotEmpty(text)) {
                MessageInfo messageInfo = CaptionLoadingFacade.parseMessageInfo(text, messagePack);

                String key, value;
                // Text that is not a key reference is kept as the value, and a generated key is
                // used only when both a default key and a pack exist.
                if (messageInfo instanceof HardcodedMessage || messageInfo instanceof UnknownMessage) {
                    resultMessagePack = messagePack;

                    // for a non-null messagePack and non-empty defaultKey generate new key
                    key = (!Strings.isNullOrEmpty(defaultKey) && resultMessagePack != null) ?
                            generateUniqueKey(defaultKey, module, resultMessagePack, messageLoader) : text;

                    value = text;
                } else {
                    // Any other parse result is treated as a key reference, whose pack decides
                    // which loader call is used.
                    assert messageInfo instanceof KeyMessage;

                    // If message specified as key (like '<mpName ? mpName : mainMsg>://<msgKey>') - load message
                    // by properties file from MessagePack
                    key = ((KeyMessage) messageInfo).getKey();
                    if (((KeyMessage) messageInfo).getMessagePack() instanceof MainMessagePack) {
                        msg = messageLoader.loadMainMessage(module, key);
                        // Records that the main pack was used, so the builder later marks the main
                        // pack as the default.
                        msgPackUsedDefault = true;
                    } else {
                        // For a qualified pack, the effective pack becomes that pack's package
                        // name instead of the screen's pack.
                        resultMessagePack = ((QualifierMessagePack) ((KeyMessage) messageInfo).getMessagePack())
                                .getPackageName();

                        msg = messageLoader.loadMessage(module, resultMessagePack, key);
                    }
                    // The key doubles as the fallback value, so a message that cannot be found
                    // still gets a readable default derived from its key.
                    value = key;
                }

                if (makeNaturalMessage) {
                    value = StudioUtils.makeNaturalMessage(value);
                }

                if (msg == null) {
                    msg = new LocMessage(key);
                }

                // The default value is added only when no values were loaded, so translations
                // already loaded are kept.
                if (MapUtils.isEmpty(msg.getValues())) {
                    LocMessage.putDefaultValueToMsg(msg, value);
                }
            } else {
                // Try to generate key for loc message
                if (!Strings.isNullOrEmpty(defaultKey) && messagePack != null) {
                    String generateKey = generateUniqueKey(defaultKey, module, messagePack, messageLoader);
                    msg = new LocMessage(generateKey);
                }
            }

            // The default pack always stays the screen's pack, while the current pack may be the
            // one named in the key reference.
            setDefaultMessagePack(messagePack);
            setMessagePack(resultMessagePack);
            setModule(module);

            Builder builder = LocMessageEditor.editMessage(module, msg)
                    .inMessagePack(resultMessagePack)
                    .withListener(commitListener)
                    .allowSwitchToMainPack();

            if (msgPackUsedDefault) {
                builder.mainMsgPackAsDefault();
            }

            return builder.build();
        }
        return null;
    }

    /**
     * Returns defaultKey if it is free; otherwise it appends _1, _2 and so on. For example, if
     * "title" and "title_1" exist, then key is "title_1" and i becomes 2, which is taken, so key
     * becomes "title_2" and that is returned.
     */
    private String generateUniqueKey(String defaultKey, Module module, String messagePack, LocMessageLoader messageLoader) {
        Map<String, ?> messages = messageLoader.loadMessages(module, messagePack);

        if (!messages.containsKey(defaultKey)) {
            return defaultKey;
        } else {
            int i = 1;
            String key = defaultKey + "_" + i++;
            while (messages.containsKey(key)) {
                key = defaultKey + "_" + i++;
            }

            return key;
        }
    }

    /**
     * Check current message and return is available for editing
     *
     * @param messagePack Messages Pack name
     * @param text        Field text
     * @return is available for editing
     */
    private boolean checkMessage(String messagePack, String text) {
        // An empty pack is accepted only when the text references the main pack, because that
        // lookup does not need the screen's pack.
        if (Strings.isNullOrEmpty(messagePack) && !StringUtils.startsWith(text, "mainMsg://")) {
            CubaNotificationsManager.showNotification("Empty message pack name", NotificationType.WARNING, project);
            return false;
        }

        return true;
    }
}
