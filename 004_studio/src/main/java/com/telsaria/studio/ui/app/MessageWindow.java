/*
 * Shows a modal, centred message popup with one OK button that closes it. The static show methods
 * build the window and open it at once, while the constructors only build it, so a caller using
 * them must call open itself. The message is rendered as HTML, with its line breaks turned into br
 * tags.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import static com.vaadin.event.ShortcutAction.KeyCode.ENTER;

public class MessageWindow extends StudioWindow {

    public static MessageWindow show(Messages messages, String caption, String message) {
        MessageWindow window = new MessageWindow(messages, caption, message);
        window.open();
        return window;
    }

    public static MessageWindow show(Messages messages, String caption, String message, String width) {
        MessageWindow window = new MessageWindow(messages, caption, message, width);
        window.open();
        return window;
    }

    public MessageWindow(Messages messages, String caption, String message) {
        // Width defaults to 350px when none is given.
        this(messages, caption, message, "350px");
    }

    public MessageWindow(Messages messages, String caption, String message, String width) {
        super(caption);

        setWidth(width);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        // Newlines would collapse in HTML mode, so each becomes a line break; "a\nb" shows as two
        // lines.
        Label promptLabel = new Label(message.replace("\n", "<br/>"));
        promptLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(promptLabel);

        Button ok = new StudioButton(messages.getMessage(MessageKeys.OK));
        ok.setWidth("75px");
        ok.addClickListener(new CloseClickListener(this));
        // Enter clicks OK, so the window can be closed from the keyboard.
        ok.setClickShortcut(ENTER);
        layout.addComponent(ok);
        layout.setComponentAlignment(ok, Alignment.BOTTOM_RIGHT);
        ok.focus();
    }

    public final void open() {
        center();

        setModal(true);
        // Uses the UI bound to the current thread, so open needs a current UI, as during request
        // handling.
        UI.getCurrent().addWindow(this);
    }
}
