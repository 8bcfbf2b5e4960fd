/*
 * Dialog that asks for a serial number and activates it. OK validates that the required field is
 * filled, passes the text to AppSubscriptionUtils.activateSerial and treats a null or empty result
 * as success. On success it shows a confirmation, sets the registered flag, starts the
 * BroadcastManager and then the PeerDiscovery it was given, and closes. A non-empty result is
 * shown as the error text of a MessageDialog, and the window stays open. After the window closes,
 * callers can read isRegistered() to tell a successful activation from a cancel.
 */
package com.telsaria.studio.ui.license;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.MessageDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.discovery.BroadcastManager;
import com.telsaria.studio.ui.discovery.PeerDiscovery;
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

    /**
     * Public so other code can size its fields to match the serial field.
     */
    public static final String TEXT_FIELD_WIDTH = "260px";

    private App app;

    private Messages messages;

    private AppSubscriptionUtils licenseService;

    private BroadcastManager registrationCallback;

    private PeerDiscovery completionCallback;

    private final TextField serialNumberField;

    /**
     * Set only after a successful activation; it stays false after Cancel, after a failed
     * activation or when the window is closed any other way.
     */
    private boolean registered;

    public RegisterStudioWindow(App app, Messages messages, AppSubscriptionUtils licenseService,
                                BroadcastManager registrationCallback,
                                PeerDiscovery completionCallback) {
        this.app = app;
        this.messages = messages;
        this.licenseService = licenseService;
        this.registrationCallback = registrationCallback;
        this.completionCallback = completionCallback;
        setCaption(messages.getMessage("regSt"));

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSpacing(true);
        rootLayout.setMargin(true);
        setContent(rootLayout);

        Label lbClause = new Label(messages.getMessage("RSP.buSt"));
        lbClause.setContentMode(ContentMode.HTML);
        rootLayout.addComponent(lbClause);

        HorizontalLayout serialLayout = new HorizontalLayout();
        serialLayout.setSpacing(true);
        // MarginInfo takes top, right, bottom, left, so only a top margin separates this row from
        // the text above.
        serialLayout.setMargin(new MarginInfo(true, false, false, false));
        Label lbSerialNumber = new Label(messages.getMessage("RSP.SeN"));
        serialLayout.addComponent(lbSerialNumber);
        serialLayout.setComponentAlignment(lbSerialNumber, Alignment.MIDDLE_LEFT);

        serialNumberField = new TextField();
        // Required makes validate() throw when the field is empty, using the RSP.filSN text as the
        // message.
        serialNumberField.setRequired(true);
        serialNumberField.setRequiredError(messages.getMessage("RSP.filSN"));
        serialNumberField.setWidth(TEXT_FIELD_WIDTH);
        serialLayout.addComponent(serialNumberField);
        rootLayout.addComponent(serialLayout);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(createOkButton());
        buttonsLayout.addComponent(createCancelButton());
        rootLayout.addComponent(buttonsLayout);
        rootLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);
    }

    private Button createOkButton() {
        Button btnOk = new StudioButton(messages.getMessage(Messages.Common.OK));
        // Enter triggers OK, so pressing Enter in the serial field runs the same validation and
        // activation.
        btnOk.setClickShortcut(KeyCode.ENTER);
        // The intersection cast makes the lambda Serializable, since Vaadin keeps listeners in the
        // serializable session state.
        btnOk.addClickListener((Button.ClickListener & Serializable) event -> {
            if (validateSerial()) {
                String message = licenseService.activateSerial((String) serialNumberField.getValue());
                // activateSerial returns error text; null or empty means the serial was accepted.
                if (Strings.isNullOrEmpty(message)) {
                    app.showMessage(messages.getMessage("RSP.actSuc"));
                    registered = true;
                    // Both callbacks are started only on success, in this order, before the window
                    // closes.
                    registrationCallback.start();
                    completionCallback.start();
                    close();
                } else {
                    // On failure the window stays open and keeps the entered serial so the user
                    // can correct it.
                    MessageDialog.show(messages, messages.getMessage("RSP.actErr"), message);
                }

            }
        });
        return btnOk;
    }

    private Button createCancelButton() {
        Button btnCancel = new StudioButton(messages.getMessage(Messages.Common.CANCEL));
        btnCancel.addClickListener((Button.ClickListener & Serializable) event -> close());
        return btnCancel;
    }

    /**
     * Returns true when all of the field's checks pass; otherwise it shows the exception's message
     * and returns false, so no activation is attempted.
     */
    private boolean validateSerial() {
        try {
            serialNumberField.validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showMessage("Validation error", e.getMessage());
            return false;
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Sends focus to the serial field when it can take input, otherwise falls back to the window's
     * default focus.
     */
    @Override
    public void focus() {
        if (!serialNumberField.isReadOnly() && serialNumberField.isEnabled()) {
            serialNumberField.focus();
        } else {
            super.focus();
        }
    }
}
