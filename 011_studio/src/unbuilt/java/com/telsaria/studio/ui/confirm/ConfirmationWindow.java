/*
 * Builds a fixed-width notice window whose HTML text is formatted from the creation process and
 * directory, closed by an OK button; show() then centers it, makes it modal and attaches it to the
 * current UI.
 */
package com.telsaria.studio.ui.confirm;

import com.telsaria.studio.backend.AppEventListener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class ConfirmationWindow extends StudioWindow {


    public ConfirmationWindow(App app, String creationProcess, String directory){
        Messages messages = app.getBean(Messages.class);
        setCaption(messages.getMessage("CU.caption"));
        setWidth("350px");

        VerticalLayout layout = new VerticalLayout();

        // Both arguments are filled into the "CU.msg" pattern, and the label renders the result as
        // HTML, so markup in the pattern or the arguments is interpreted.
        String notice = messages.format("CU.msg", creationProcess, directory);
        layout.addComponent(new Label(notice, ContentMode.HTML));

        Button closeBtn = new StudioButton(messages.getMessage(MessageKeys.OK));
        closeBtn.setWidth("75px");
        // The listener receives this window; the Enter shortcut and the initial focus let the
        // keyboard dismiss it.
        closeBtn.addClickListener(new ConfirmationCloseListener(this));
        closeBtn.setClickShortcut(KeyCode.ENTER);
        layout.addComponent(closeBtn);

        layout.setComponentAlignment(closeBtn, Alignment.BOTTOM_RIGHT);
        closeBtn.focus();

        setContent(layout);

        // Application event handling is enabled as soon as the window is built, not when show() is
        // called.
        app.getBean(AppEventListener.class).enable();
    }

    public void show() {
        center();
        setModal(true);
        UI.getCurrent().addWindow(this);
    }

}
