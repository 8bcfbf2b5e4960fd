/*
 * Shows a template's messages as a vertical list of editable rows under a header that holds a
 * caption and an add button. loadTemplate rebuilds the list from the template. The add button
 * appends a row holding a new Message built from an empty string. saveTemplate replaces the
 * template's message list with the Message objects held by the rows, in on-screen order. Rows keep
 * references to the Message objects themselves, so saving puts those same objects back into the
 * template rather than new ones.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

public class MessagesTemplateEditorPanel extends VerticalLayout implements SaveableTab {

    final LocMessageEditor context;
    final App app;
    // UI
    final VerticalLayout messageList;
    Messages messages;

    public MessagesTemplateEditorPanel(Messages messages, LocMessageEditor context, App app) {
        this.messages = messages;
        this.context = context;
        this.app = app;
        setMargin(true);
        HorizontalLayout header = new HorizontalLayout();
        header.setWidthUndefined();
        addComponent(header);
        messageList = new VerticalLayout();
        messageList.setSizeFull();
        addComponent(messageList);
        // Only the message list expands, so the header keeps its natural height and the rows take
        // the remaining space.
        setExpandRatio(messageList, 1.0f);

        Label resourceLabel = new Label(messages.getMessage("MessagesTemplateEditorPanel.caption"));
        header.addComponent(resourceLabel);
        header.setComponentAlignment(resourceLabel, Alignment.MIDDLE_LEFT);
        header.setExpandRatio(resourceLabel, 1.0f);

        Button addButton = new StudioButton();
        addButton.setStyleName("borderless");
        addButton.setIcon(FontAwesome.PLUS);
        // The intersection cast makes the lambda Serializable, which Vaadin needs to serialize the
        // session holding this listener.
        addButton.addClickListener((Button.ClickListener & Serializable) event -> {
            addMessageRow(null);
        });
        header.addComponent(addButton);
    }

    /**
     * A null message gives a row for a new Message built from an empty string. Either way the row
     * gets a single minus action bound to RemoveRowAction for that row, and it is appended at the
     * end of the list.
     */
    private void addMessageRow(@Nullable Message message) {
        MessageRow messageRow = new MessageRow(this);
        messageRow.setCaption(null);
        Map rowActions = new HashMap<>();
        rowActions.put(FontAwesome.MINUS, new RemoveRowAction(this, messageRow));
        messageRow.setRowActions(rowActions);
        if (message != null) {
            messageRow.setMessage(message);
        } else {
            messageRow.setMessage(new Message(""));
        }
        messageList.addComponent(messageRow);
    }

    @Override
    public void loadTemplate(Template template) {
        // Clearing first keeps a repeated load from appending rows on top of those from an earlier
        // template.
        messageList.removeAllComponents();
        for (Message message : template.getMessages()) {
            addMessageRow(message);
        }
    }

    @Override
    public boolean saveTemplate(Template template) {
        // Clearing and then re-adding means rows removed in the UI drop out of the template.
        // Components that are not MessageRow are skipped. The method always returns true, so this
        // tab never blocks a save.
        template.getMessages().clear();
        for (Iterator<Component> iterator = messageList.iterator(); iterator.hasNext(); ) {
            Component component = iterator.next();
            if (!(component instanceof MessageRow)) {
                continue;
            }
            MessageRow messageRow = (MessageRow) component;
            Message message = messageRow.getMessage();
            template.getMessages().add(message);
        }
        return true;
    }
}
