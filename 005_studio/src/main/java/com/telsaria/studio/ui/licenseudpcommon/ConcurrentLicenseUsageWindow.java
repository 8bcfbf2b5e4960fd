/*
 * Builds a modal dialog that names the host reporting the same subscription, with a single OK
 * button that closes it. Building it also closes the open project through ModelHolder, before show
 * is ever called.
 */
package com.telsaria.studio.ui.licenseudpcommon;

import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.common.Messages;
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
import org.apache.commons.lang.StringEscapeUtils;

public class ConcurrentLicenseUsageWindow extends StudioWindow {

    public ConcurrentLicenseUsageWindow(App app, String hostName, String hostAddress) {
        Messages messages = app.getBean(Messages.class);

        setCaption(messages.get("CU.caption"));
        setWidth("350px");

        VerticalLayout contentLayout = new VerticalLayout();
        // Host name and address are HTML-escaped because the label renders its text as HTML, so
        // names supplied by a peer show as plain text.
        String msg = messages.format("CU.msg",
                StringEscapeUtils.escapeHtml(hostName), StringEscapeUtils.escapeHtml(hostAddress));
        contentLayout.addComponent(new Label(msg, ContentMode.HTML));

        Button okBtn = new StudioButton(messages.get(Messages.Common.OK));
        okBtn.setWidth("75px");
        okBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        // Enter triggers the same close as clicking OK, and the focus call below puts the keyboard
        // on the button.
        okBtn.setClickShortcut(KeyCode.ENTER);
        contentLayout.addComponent(okBtn);
        contentLayout.setComponentAlignment(okBtn, Alignment.BOTTOM_RIGHT);
        okBtn.focus();

        setContent(contentLayout);

        ModelHolder modelHolder = app.getBean(ModelHolder.class);
        modelHolder.closeProject();
    }

    public void show() {
        center();
        setModal(true);
        // Adds the window to the UI bound to the calling thread through UI.getCurrent, after
        // centering it and making it modal.
        UI.getCurrent().addWindow(this);
    }
}
