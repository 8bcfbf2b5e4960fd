/*
 * A modal message box with a message and a single OK button. The static show helpers build the
 * dialog and open it in the current UI in one step. The constructors only build it, so a caller
 * using them must call open afterwards. Clicking OK or pressing Enter closes the window through
 * MessageDialogCloseListener.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class MessageDialog extends StudioWindow {
    public static MessageDialog show(Messages messages, String title, String message) {
        MessageDialog dialog = new MessageDialog(messages, title, message);
        dialog.open();
        return dialog;
    }

    public static MessageDialog showWithWidth(Messages messages, String title, String message, String width) {
        MessageDialog dialog = new MessageDialog(messages, title, message, width);
        dialog.open();
        return dialog;
    }

    public MessageDialog(Messages messages, String title, String message) {
        this(messages, title, message, "350px");
    }

    public MessageDialog(Messages messages, String title, String message, String width) {
        super(title);

        setWidth(width);

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);

        setContent(verticalLayout);

        // The label renders HTML, so newlines are turned into <br/> first. For example,
        // "Saved\nDone" shows on two lines.
        Label label = new Label(message.replace("\n", "<br/>"));
        label.setContentMode(ContentMode.HTML);
        verticalLayout.addComponent(label);

        Button ok = new StudioButton(messages.get(Messages.Common.OK));
        ok.setWidth("75px");
        ok.addClickListener(new MessageDialogCloseListener(this));
        ok.setClickShortcut(KeyCode.ENTER);
        verticalLayout.addComponent(ok);
        verticalLayout.setComponentAlignment(ok, Alignment.BOTTOM_RIGHT);
        // Putting focus on OK lets a keyboard user answer as soon as the window appears.
        ok.focus();
    }

    /**
     * Needs a current UI. The window is centred and made modal before it is added, so it appears
     * that way from the start.
     */
    public final void open() {
        center();
        setModal(true);
        UI.getCurrent().addWindow(this);
    }
}
