/*
 * Shows a reference to a localized message in a text field with a browse button, and opens a
 * subclass-supplied editor when the button is clicked. The displayed text is rebuilt from the
 * current message, its pack, the module and the default pack whenever a message is set. Callers
 * should set the module and pack before passing a non-empty key, because the key lookup is skipped
 * while either is missing.
 */
package com.telsaria.studio.intellij.ui.locmessage;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocMessageField extends TextFieldWithBrowseButton {

    private LocMessageLoader messageLoader;

    private LocMessage locMessage;
    private String messagePack;
    private String defaultMessagePack;
    private Module module;
    protected Project project;

    public LocMessageField(Project project) {
        super(null, project);
        this.project = project;
        messageLoader = LocMessageLoader.getInstance(project);
        getButton().setFocusable(true);

        // The subclass decides which editor to open; a null editor means the click does nothing.
        getButton().addActionListener(e -> {
            LocMessageEditor editor = createEditor();
            if (editor != null)
                editor.show();
        });
    }

    @Nullable
    protected abstract LocMessageEditor createEditor();

    public void setLocMessage(LocMessage locMessage) {
        this.locMessage = locMessage;
        setText(updateText());
    }

    protected String updateText() {
        if (locMessage != null) {
            StringBuilder sb = new StringBuilder();
            if (module != null && messagePack != null) {
                if (messagePack.equals(messageLoader.getMainMessagePack(module))) {
                    sb.append("mainMsg://");
                } else {
                    sb.append("msg://");
                    if (!messagePack.equals(defaultMessagePack)) {
                        sb.append(messagePack).append("/");
                    }
                }
            }
            sb.append(locMessage.getKey());
            return sb.toString();
        } else {
            return "";
        }
    }


    // Strips a leading "scheme://" part such as "msg://" or "mainMsg://"
    @NotNull
    private String removePrefix(String messageKey) {
        return messageKey.replaceFirst(".+://", "");
    }

    public void setMessageKey(final String messageKey, final String pack) {
        // The pack is stored first so that the lookup in the one-argument overload uses it.
        setMessagePack(pack);
        setMessageKey(messageKey);
    }

    public void setMessageKey(final String messageKey) {
        // An empty or null key clears the message and blanks the text.
        if (StringUtils.isEmpty(messageKey)) {
            locMessage = null;
            setText(updateText());
        } else if (messagePack == null || module == null) {
            return;
        } else {
            setLocMessage(messageLoader.loadMessage(module, messagePack, removePrefix(messageKey)));
        }
    }

    public void setMessagePack(final String messagePack) {
        this.messagePack = messagePack;
    }

    public void setModule(final Module module) {
        this.module = module;
    }

    public LocMessage getLocMessage() {
        return locMessage;
    }

    public String getMessagePack() {
        return messagePack;
    }

    @NotNull
    protected Icon getDefaultIcon() {
        return CubaIcons.Actions.Globe;
    }

    @NotNull
    protected Icon getHoveredIcon() {
        return CubaIcons.Actions.GlobeHover;
    }

    public String getDefaultMessagePack() {
        return defaultMessagePack;
    }

    public void setDefaultMessagePack(String defaultMessagePack) {
        this.defaultMessagePack = defaultMessagePack;
    }
}
