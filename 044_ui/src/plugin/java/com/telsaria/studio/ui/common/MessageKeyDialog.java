package com.telsaria.studio.ui.common;

import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.intellij.openapi.project.Project;
import com.vaadin.server.UserError;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Asks for the key of a localized message. OK puts the typed key on the message and tells the
 * listener's onOk, Cancel tells onCancel; closing the window otherwise tells onClose. A blank key,
 * or a key that another message of the pack already has, is refused.
 */
public class MessageKeyDialog extends AbstractEditor {

    public interface DialogListener {
        void onOk();

        void onCancel();

        void onClose();
    }

    private final LocMessage message;
    private final Map<String, LocMessage> messages;
    private final DialogListener listener;
    private TextField keyField;
    private boolean commitAllowed;
    private boolean answered;

    public MessageKeyDialog(LocMessage message, Map<String, LocMessage> messages, Project project,
                            DialogListener listener) {
        super(project, MainResourceBundle.message("LocMessageEditor.key"));
        this.message = message;
        this.messages = messages;
        this.listener = listener;
        setHeightUndefined();
        cancelBtn.addClickListener(event -> {
            answered = true;
            listener.onCancel();
        });
        addCloseListener((Window.CloseListener & Serializable) event -> {
            if (!answered) {
                listener.onClose();
            }
        });
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        keyField = new TextField(MainResourceBundle.message("LocMessageEditor.key"));
        keyField.setWidth("100%");
        contentLayout.addComponent(keyField);
        super.initContentLayout(contentLayout, bottomLayout);
    }

    public MessageKeyDialog withCaption(String caption) {
        setCaption(caption);
        return this;
    }

    public MessageKeyDialog withInitialKey(String key) {
        keyField.setValue(key);
        return this;
    }

    public void setCommitAllowed(boolean commitAllowed) {
        this.commitAllowed = commitAllowed;
        okBtn.setEnabled(commitAllowed);
    }

    public void show() {
        UI.getCurrent().addWindow(this);
        keyField.focus();
    }

    @Override
    protected void commit() {
        if (!commitAllowed) {
            return;
        }
        String key = StringUtils.trimToEmpty(keyField.getValue());
        LocMessage other = messages.get(key);
        if (key.isEmpty() || (other != null && other != message)) {
            keyField.setComponentError(new UserError(MainResourceBundle.message("MessageKeyDialog.invalidKey")));
            return;
        }
        message.setKey(key);
        answered = true;
        listener.onOk();
        close();
    }
}
