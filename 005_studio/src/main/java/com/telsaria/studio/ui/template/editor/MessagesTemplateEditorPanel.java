/*
 * Edits a template's localized messages as a stack of key fields, one row per message. Each row
 * has a remove button and an action that opens the shared message editor for that key. activate
 * rebuilds the rows from the template's messages, and the plus button appends an empty row. commit
 * replaces the template's message list with the rows still shown, in display order. Each row keeps
 * the message object it was created with, so text edited in the message editor reaches the
 * template on commit.
 */
package com.telsaria.studio.ui.template.editor;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class MessagesTemplateEditorPanel extends VerticalLayout implements TemplateEditorPanel {

    private Messages msg;
    private final LocMessageEditor messageEditor;
    private final App app;

    /**
     * Holds only the message rows, with the caption bar and add button above it, so activate and
     * commit can clear or walk it without touching the bar.
     */
    private final VerticalLayout mainContent;

    public MessagesTemplateEditorPanel(Messages msg,
                                       LocMessageEditor messageEditor,
                                       App app) {
        this.msg = msg;
        this.messageEditor = messageEditor;
        this.app = app;

        setMargin(true);

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidthUndefined();
        addComponent(captionLayout);

        mainContent = new VerticalLayout();
        mainContent.setSizeFull();
        addComponent(mainContent);
        // Expand ratio 1 gives the message rows all the height left after the caption bar.
        setExpandRatio(mainContent, 1);

        Label captionLab = new Label(msg.get("MessagesTemplateEditorPanel.caption"));
        captionLayout.addComponent(captionLab);
        captionLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
        captionLayout.setExpandRatio(captionLab, 1);

        Button addBtn = new StudioButton();
        addBtn.setStyleName("borderless");
        addBtn.setIcon(FontAwesome.PLUS);
        // The lambda is cast to an intersection with Serializable so Vaadin can serialize the
        // listener with the session. Passing null makes addMessage start an empty row.
        addBtn.addClickListener((Button.ClickListener & Serializable) event ->
                addMessage(null));
        captionLayout.addComponent(addBtn);
    }

    /**
     * Builds one row. With null it gets a new message with an empty key; otherwise the row holds
     * the given message object itself.
     */
    private void addMessage(@Nullable TemplateLocMessage locMessage) {
        TemplateLocField localizableTextField = new TemplateLocField();
        localizableTextField.setCaption(null);

        Map<FontIcon, LocalizableTextField.Action> map = new HashMap<>();
        map.put(FontAwesome.MINUS, new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(Button.ClickEvent event, String currentValue) {
                // Removing the row from mainContent is enough to drop the message, because commit
                // rebuilds the list only from the rows still present.
                mainContent.removeComponent(localizableTextField);
            }
        });
        localizableTextField.addExtraAction(map);

        if (locMessage != null) {
            localizableTextField.setLocMessage(locMessage);
        } else {
            localizableTextField.setLocMessage(new TemplateLocMessage(""));
        }

        mainContent.addComponent(localizableTextField);
    }

    @Override
    public void activate(CommonTemplate template) {
        mainContent.removeAllComponents();
        for (TemplateLocMessage locMessage : template.getMessages()) {
            addMessage(locMessage);
        }
    }

    @Override
    public boolean commit(CommonTemplate template) {
        // Clearing first drops messages whose rows were removed since activate, and the remaining
        // rows are re-added in on-screen order.
        template.getMessages().clear();
        for (Component child : mainContent) {
            if (!(child instanceof TemplateLocField)) {
                continue;
            }
            TemplateLocField locField = (TemplateLocField) child;

            // The field's own message object is added with the key currently typed in the field, so
            // the key and edits made through messageEditor carry over.
            TemplateLocMessage processedLocField = locField.getLocMessage();
            processedLocField.setKey(Strings.nullToEmpty(locField.getValue()));
            template.getMessages().add(processedLocField);
        }

        return true;
    }

    private class TemplateLocField extends LocalizableTextField {

        private TemplateLocMessage locMessage;

        public TemplateLocField() {
            super("");
            // The row's own action refuses an empty key and shows a notice. Otherwise it stores
            // the typed key on the message before handing that message to the editor.
            addAction(new Action() {
                @Override
                public void actionPerformed(Button.ClickEvent event, String currentValue) {
                    if (Strings.isNullOrEmpty(currentValue)) {
                        app.showWrapNotification(msg.get("MessagesTemplateEditorPanel.enterMessageKey"));
                        return;
                    }
                    locMessage.setKey(currentValue);
                    // Uncommitted mode is set before editMessage, and the window opens only when
                    // editMessage returns true.
                    messageEditor.setUncommittedMode(true);
                    if (messageEditor.editMessage(locMessage)) {
                        app.showWindow(messageEditor);
                    }
                }
            });
        }

        public void setLocMessage(TemplateLocMessage locMessage) {
            this.locMessage = locMessage;
            setValue(locMessage.getKey());
        }

        public TemplateLocMessage getLocMessage() {
            return locMessage;
        }
    }
}
