/*
 * Builds a dialog that explains a license failure. The constructor maps the status and problem
 * enums to localized texts and stacks them as HTML labels above a fixed info text and an OK
 * button. It may also ask the LicenseUpdater to update. Nothing appears until show centres the
 * window, makes it modal and attaches it, so callers construct first and then show, as the event
 * handler does.
 */
package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.LicenseUpdater;
import com.telsaria.studio.backend.license.LicenseProblem;
import com.telsaria.studio.backend.license.LicenseStatus;
import com.telsaria.studio.common.MessageKeys;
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

public class InvalidLicenseWindow extends StudioWindow {

    public InvalidLicenseWindow(App app, LicenseStatus status, LicenseProblem problem, boolean showNotification) {
        // The short form takes the caption from the ILW.cpt message key and otherwise behaves the
        // same.
        this(app, status, problem, showNotification, app.getBean(Messages.class).getMessage("ILW.cpt"));
    }

    public InvalidLicenseWindow(App app, LicenseStatus status, LicenseProblem problem, boolean showNotification, String message) {
        Messages messages = app.getBean(Messages.class);

        setCaption(message);
        setWidth("350px");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        String statusMsg;
        // Three statuses get their own text, and every other value falls to the generic ILW.inSu
        // text. A null status throws NullPointerException, as any switch on a null enum does.
        switch (status) {
            case NO_LICENSE_FOUND:
                statusMsg = messages.getMessage("ILW.noLiFo");
                break;
            case SUBSCRIPTION_EXPIRED:
                statusMsg = messages.getMessage("ILW.suEx");
                break;
            case SUBSCRIPTION_BANNED:
                statusMsg = messages.getMessage("ILW.suBa");
                break;
            default:
                statusMsg = messages.getMessage("ILW.inSu");
        }
        // Starts empty, so any problem other than the two listed leaves a blank problem label in
        // the layout.
        String problemMsg = "";
        switch (problem) {
            case ENTITY_LIMIT_EXCEEDED:
                problemMsg = messages.formatMessage("ILW.enNuEx", new Object[0]);
                break;
            case BAD_PROJECT_FORMAT:
                problemMsg = messages.getMessage("ILW.baPrFo");
                break;
            default:
                break;
        }

        Label statusLabel = new Label(statusMsg);
        statusLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(statusLabel);

        Label problemLabel = new Label(problemMsg);
        problemLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(problemLabel);

        Label info = new Label(messages.getMessage("ILW.puIn"));
        info.setContentMode(ContentMode.HTML);
        layout.addComponent(info);

        Button okBtn = new StudioButton(messages.getMessage(MessageKeys.OK));
        okBtn.setWidth("75px");
        okBtn.addClickListener(new OkButtonListener(this));
        okBtn.setClickShortcut(KeyCode.ENTER);
        layout.addComponent(okBtn);
        layout.setComponentAlignment(okBtn, Alignment.BOTTOM_RIGHT);
        okBtn.focus();
        setContent(layout);

        // The update runs inside the constructor, so it happens even if show is never called.
        if(showNotification)
            app.getBean(LicenseUpdater.class).update();
    }

    public void show() {
        center();
        setModal(true);
        // Attaches to whichever UI is current on the calling thread, so show must run while
        // handling a request from that UI.
        UI.getCurrent().addWindow(this);
    }
}
