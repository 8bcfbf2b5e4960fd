/*
 * Asks the user for a serial number and tries to activate the subscription online with it. OK
 * first checks that the required field is filled, then calls activateOnline. A null or empty reply
 * counts as success: it shows a notice, sets the registered flag, starts the UDP broadcast sender
 * and receiver, and closes the window. Any other reply appears in an error dialog and the window
 * stays open for another try. Cancel only closes the window, leaving registered false, which
 * callers read through isRegistered.
 */
package com.telsaria.studio.ui.license;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InformationDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastReceiver;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastSender;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class RegisterStudioWindow extends StudioWindow {

    public static final String SN_FIELD_WIDTH = "260px";

    /**
     * Built once in the constructor; the OK handler, validate() and focus() all read it.
     */
    private final TextField serialNumberField;

    private App app;
    private Messages msg;
    private AppSubscriptionUtils subscriptionUtils;
    private UdpBroadcastSender udpBroadcastSender;
    private UdpBroadcastReceiver udpBroadcastReceiver;

    /**
     * Set only after a successful activation; stays false after Cancel or a failed attempt.
     */
    private boolean registered;

    public RegisterStudioWindow(App app,
                                Messages msg,
                                AppSubscriptionUtils subscriptionUtils,
                                UdpBroadcastSender udpBroadcastSender,
                                UdpBroadcastReceiver udpBroadcastReceiver) {
        this.app = app;
        this.msg = msg;
        this.subscriptionUtils = subscriptionUtils;
        this.udpBroadcastSender = udpBroadcastSender;
        this.udpBroadcastReceiver = udpBroadcastReceiver;

        setCaption(msg.get("regSt"));

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);


        Label buyStudioLab = new Label(msg.get("RSP.buSt"));
        buyStudioLab.setContentMode(ContentMode.HTML);
        layout.addComponent(buyStudioLab);

        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setSpacing(true);
        hbox.setMargin(new MarginInfo(true, false, false, false));
        Label serialNumberLabel = new Label(msg.get("RSP.SeN"));
        hbox.addComponent(serialNumberLabel);
        hbox.setComponentAlignment(serialNumberLabel, Alignment.MIDDLE_LEFT);
        this.serialNumberField = new TextField();
        // Marking the field required makes validate() throw on an empty value, with the RSP.filSN
        // text as the message.
        serialNumberField.setRequired(true);
        serialNumberField.setRequiredError(msg.get("RSP.filSN"));
        serialNumberField.setWidth(SN_FIELD_WIDTH);
        hbox.addComponent(serialNumberField);
        layout.addComponent(hbox);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.addComponent(createOkButton());
        buttonsPanel.addComponent(createCancelButton());
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
    }



    private Button createOkButton() {
        StudioButton okBtn = new StudioButton(msg.get(Messages.Common.OK));
        okBtn.setClickShortcut(KeyCode.ENTER);

        // The intersection cast makes the lambda Serializable, so the listener can be stored with
        // the serializable Vaadin component.
        okBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            if (validate()) {

                // The returned string is an error message; null or empty means activation
                // succeeded.
                String activationError = subscriptionUtils.activateOnline(
                        (String) serialNumberField.getValue()
                );

                if (Strings.isNullOrEmpty(activationError)) {
                    app.showWrapNotification(
                            msg.get("RSP.actSuc"));
                    registered = true;

                    // Broadcasting starts only after a successful activation, before the window
                    // closes.
                    udpBroadcastSender.init();
                    udpBroadcastReceiver.init();
                    close();
                } else {
                    InformationDialog.show(msg, msg.get("RSP.actErr"), activationError);
                }
            }
        });
        return okBtn;
    }

    private Button createCancelButton() {
        StudioButton cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));

        cancelBtn.addClickListener((Button.ClickListener & Serializable) event -> close());
        return cancelBtn;
    }

    /**
     * Returns false and shows the validator's message instead of letting the exception escape the
     * click handler.
     */
    private boolean validate() {
        try {
            serialNumberField.validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Puts the cursor in the serial number field when it can accept input, otherwise falls back to
     * the window's own focus.
     */
    @Override
    public void focus() {
        if (!serialNumberField.isReadOnly() && serialNumberField.isEnabled()) {
            serialNumberField.focus();
        } else  {
            super.focus();
        }
    }
}
