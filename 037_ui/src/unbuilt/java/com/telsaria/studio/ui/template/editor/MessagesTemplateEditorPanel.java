/*
 * Editor tab that lists a template's messages as rows, one MessageRow per message, under a caption
 * with a plus button that appends an empty row. load replaces every row with rows built from the
 * template's messages. save clears the template's message list and refills it from the rows in
 * display order. Each row has a minus action that removes it and a key action that opens the
 * shared attribute creator. The rows reach the messages, creator and app through the panel's
 * package-visible fields.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AttributeCreator;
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

public class MessagesTemplateEditorPanel extends VerticalLayout implements TemplatePanel {
    Messages messages;
    final AttributeCreator context;
    final App app;
    final VerticalLayout messageList;

    public MessagesTemplateEditorPanel(Messages messages, AttributeCreator context, App app) {
        this.messages = messages;
        this.context = context;
        this.app = app;
        setMargin(true);

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidthUndefined();
        addComponent(captionLayout);

        messageList = new VerticalLayout();
        messageList.setSizeFull();
        addComponent(messageList);
        // An expand ratio of 1 gives the list all the height left over after the caption row.
        setExpandRatio(messageList, 1);

        Label caption = new Label(messages.getMessage("MessagesTemplateEditorPanel.caption"));
        captionLayout.addComponent(caption);
        captionLayout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        captionLayout.setExpandRatio(caption, 1);

        Button addButton = new StudioButton();
        addButton.setStyleName("borderless");
        addButton.setIcon(FontAwesome.PLUS);
        // The Serializable intersection cast lets the lambda listener be serialized along with the
        // component.
        addButton.addClickListener((Button.ClickListener & Serializable) event -> addMessage(null));

        captionLayout.addComponent(addButton);
    }

    private void addMessage(@Nullable Message message) {
        MessageRow messageRow = new MessageRow(this);
        messageRow.setCaption(null);

        Map actions = new HashMap<>();
        actions.put(FontAwesome.MINUS, new RemoveMessageAction(this, messageRow));

        messageRow.setActions(actions);

        // A null message is replaced by a new Message with an empty key, so every row holds a
        // non-null message.
        if(message != null)
            messageRow.setMessage(message);
        else
            messageRow.setMessage(new Message(""));

        messageList.addComponent(messageRow);
    }

    @Override
    public void load(Template template) {
        messageList.removeAllComponents();
        for(Message message: template.getMessages())
            addMessage(message);
    }

    @Override
    public boolean save(Template template) {
        // Rows hold the Message objects themselves, so save puts those same instances back. A row
        // removed with its minus button is left out here, which drops its message from the
        // template.
        template.getMessages().clear();
        for (Iterator<Component> it = messageList.iterator(); it.hasNext(); ) {
            Component component = it.next();
            if (!(component instanceof MessageRow))
                continue;

            Message message = ((MessageRow) component).getMessage();
            template.getMessages().add(message);
        }

        return true;
    }
}
