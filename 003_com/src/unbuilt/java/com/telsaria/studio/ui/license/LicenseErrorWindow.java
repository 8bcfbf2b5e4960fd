/*
 * Builds a dialog that explains a license problem. It shows one message chosen by subscription
 * status, one chosen by limit violation and a fixed follow-up message, all as HTML labels above an
 * OK button. Every text comes from the Messages bean looked up through the App. When asked, it
 * stops the script service while the window is being built, not when it is shown. show() centres
 * the window, makes it modal and adds it to the current UI.
 */
package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.ScriptService;
import com.telsaria.studio.backend.license.LicenseLimitViolation;
import com.telsaria.studio.backend.license.SubscriptionStatus;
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

public class LicenseErrorWindow extends StudioWindow {
    /**
     * Convenience constructor that takes its caption from the ILW.cpt message and delegates to the
     * full constructor.
     */
    public LicenseErrorWindow(App app, SubscriptionStatus subscriptionStatus,
                              LicenseLimitViolation violation, boolean stopScripts) {
        this(app, subscriptionStatus, violation, stopScripts,
                app.getBean(Messages.class).getMessage("ILW.cpt"));
    }

    public LicenseErrorWindow(App app, SubscriptionStatus subscriptionStatus,
                              LicenseLimitViolation violation, boolean stopScripts,
                              String caption) {
        Messages messages = app.getBean(Messages.class);
        setCaption(caption);
        setWidth("350px");
        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        String subscriptionStatusTitle = "";
        String violationTitle = "";

        switch (subscriptionStatus) {
            case FILE_NOT_FOUND:
                subscriptionStatusTitle = messages.getMessage("ILW.noLiFo");
                break;
            case SUBSCRIPTION_EXPIRED:
                subscriptionStatusTitle = messages.getMessage("ILW.suEx");
                break;
            case SUBSCRIPTION_BANNED:
                subscriptionStatusTitle = messages.getMessage("ILW.suBa");
                break;
            // Any status not listed above falls back to the ILW.inSu message.
            default:
                subscriptionStatusTitle = messages.getMessage("ILW.inSu");
                break;

        }
        switch (violation) {
            case ENTITIES_NUMBER_EXCEEDED:
                violationTitle = messages.getMessage("ILW.enNuEx", new Object[0]);
                break;
            case BASE_PROJECTS_FOUND:
                violationTitle = messages.getMessage("ILW.baPrFo");
                break;
            // Violations not listed leave violationTitle as an empty string, so the second label
            // is added with no text.
            default: break;

        }

        Label lbLicense = new Label(subscriptionStatusTitle);
        // HTML mode lets the message texts carry markup.
        lbLicense.setContentMode(ContentMode.HTML);
        content.addComponent(lbLicense);
        Label lbViolation = new Label(violationTitle);
        lbViolation.setContentMode(ContentMode.HTML);
        content.addComponent(lbViolation);
        Label lbAdd = new Label(messages.getMessage("ILW.puIn"));
        lbAdd.setContentMode(ContentMode.HTML);
        content.addComponent(lbAdd);

        Button btnOk = new StudioButton(messages.get(Messages.Common.OK));
        btnOk.setWidth("75px");
        btnOk.addClickListener(new CloseClickListener(this));
        // Enter triggers OK, and the focus call below puts keyboard focus on the button.
        btnOk.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        content.addComponent(btnOk);
        content.setComponentAlignment(btnOk, Alignment.BOTTOM_RIGHT);
        btnOk.focus();
        setContent(content);

        // The scripts are stopped during construction, before show() is called or whether or not
        // it ever is.
        if (stopScripts) {
            ScriptService scriptService = app.getBean(ScriptService.class);
            scriptService.stop();
        }

    }

    public void show() {
        center();
        setModal(true);
        // UI.getCurrent() is the UI bound to the current request thread, so show() only works when
        // called where a current UI is set.
        UI.getCurrent().addWindow(this);
    }

}
