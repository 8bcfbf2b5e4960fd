/*
 * Modal notice that shows another user's host name and address, taken from a peer broadcast, in an
 * HTML label with an OK button. The constructor builds the content and show() centers the window
 * and adds it to the current UI.
 */
package com.telsaria.studio.ui.peer;

import com.telsaria.studio.backend.ScriptService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringEscapeUtils;

public class PeerNoticeWindow extends StudioWindow {

    public PeerNoticeWindow(App app, String userName, String address) {
        Messages messages = app.getBean(Messages.class);
        setCaption(messages.getMessage("CU.caption"));
        setWidth("350px");

        VerticalLayout content = new VerticalLayout();
        // values come from the network and are shown as HTML
        String text = messages.getMessage("CU.msg", StringEscapeUtils.escapeHtml(userName),
                StringEscapeUtils.escapeHtml(address));
        // HTML mode renders the message's markup, so only the escaped peer values are inserted
        // into it.
        Label description = new Label(text, ContentMode.HTML);
        content.addComponent(description);

        Button closeButton = new StudioButton(messages.get(Messages.Common.OK));
        closeButton.setWidth("75px");
        closeButton.addClickListener(new PeerNoticeCloseListener(this));
        // Enter triggers the same close listener as a click.
        closeButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        content.addComponent(closeButton);
        content.setComponentAlignment(closeButton, Alignment.BOTTOM_RIGHT);
        // Focus starts on OK so the notice can be dismissed from the keyboard.
        closeButton.focus();

        setContent(content);

        // The app's ScriptService runs once for every window built.
        ScriptService scriptService = app.getBean(ScriptService.class);
        scriptService.run();
    }

    public void show() {
        center();
        setModal(true);
        // Needs a current Vaadin UI on the calling thread; UI.getCurrent() is null outside a UI
        // request or access block.
        UI.getCurrent().addWindow(this);
    }
}
