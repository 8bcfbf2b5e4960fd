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
    private Module module;
    protected Project project;

    public LocMessageField(Project project) {
        this.project = project;
        // The loader is fetched once per project and is used both for the main-pack check and for
        // message loading.
        this.messageLoader = LocMessageLoader.getInstance(project);

        getButton().setFocusable(true);
        // If the subclass returns a null editor, nothing opens.
        getButton().addActionListener(e -> {
            LocMessageEditor editor = createEditor();
            if (editor != null) {
                editor.show();
            }
        });
    }

    @Nullable
    protected abstract LocMessageEditor createEditor();

    public void setLocMessage(LocMessage locMessage) {
        this.locMessage = locMessage;
        updateText();
    }

    protected void updateText() {
        if (locMessage != null) {
            StringBuilder sb = new StringBuilder();

            if (module != null && messagePack != null) {
                if (messagePack.equals(messageLoader.getMainMessagePack(module))) {
                    sb.append("mainMsg://");
                } else {
                    sb.append("msg://").append(messagePack).append("/");
                }
            }
            sb.append(removePrefix(locMessage.getKey()));
            setText(sb.toString());
        } else {
            setText("");
        }
    }

    // Strips everything up to the last "://" from the key
    @NotNull
    private String removePrefix(String key) {
        return key.replaceFirst(".+://", "");
    }

    public void setMessageKey(String key) {
        // A null or empty key clears both the message and the text.
        if (StringUtils.isEmpty(key)) {
            locMessage = null;
            updateText();
        } else if (messagePack != null && module != null) {
            setLocMessage(messageLoader.loadMessage(module, messagePack, removePrefix(key)));
        }
    }

    public void setMessagePack(String messagePack) {
        this.messagePack = messagePack;
    }

    public void setModule(Module module) {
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
        return CubaIcons.Tree.MainMessagePack;
    }

    @NotNull
    protected Icon getHoveredIcon() {
        return CubaIcons.Tree.MainMessagePackHover;
    }
}
