/*
 * Collects and checks an environment name in a fixed-width, non-resizable window. The name field's
 * validator asks JelasticService whether the name is acceptable for the given credentials, and the
 * OK action closes the window only after validation passes, setting confirmed first. Cancel clears
 * confirmed and closes. Whoever listens for the close reads isConfirmed and getEnvironmentName to
 * decide what to do.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.exception.JelasticException;
import com.telsaria.studio.common.model.jelastic.JelasticSettings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Asks a user for name of an environment
 *
 */
public class JelasticEnvironmentSelectWindow extends Window {

    private JelasticSettings credentials;
    private JelasticService environmentService;
    private App app;
    private Messages messages;

    private TextField nameField;

    /**
     * Read by close listeners through isConfirmed; it becomes true only just before a validated OK
     * closes the window, so a close by any other route reads false.
     */
    protected boolean confirmed;

    public JelasticEnvironmentSelectWindow(App app, JelasticSettings settings) {
        this.app = app;
        this.messages = app.getRequiredBean(Messages.class);
        this.environmentService = app.getRequiredBean(JelasticService.class);
        this.credentials = settings;

        this.setResizable(false);
        this.setCaption(messages.getMessage("JelasticEnvironmentSelectWindow.caption"));

        buildContent();
    }

    private void buildContent() {
        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        contentLayout.setWidth("300px");

        nameField = new TextField();
        nameField.setRequired(true);
        nameField.setWidth("100%");
        // Server-side check: a JelasticException from the service becomes an InvalidValueException
        // with the same message, which confirm then shows as a tray message. The intersection cast
        // makes the lambda Serializable, as Vaadin components must be.
        nameField.addValidator((Validator & Serializable) (value) -> {
            try {
                environmentService.validateEnvironmentName((String) nameField.getValue(), credentials.getLogin(), credentials.getPassword(), credentials.getApi());
            } catch (JelasticException e) {
                throw new InvalidValueException(e.getMessage());
            }
        });

        contentLayout.addComponent(nameField);
        nameField.focus();

        AbstractOrderedLayout buttons = buildButtons();
        contentLayout.addComponent(buttons);

        contentLayout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);

        setContent(contentLayout);
    }

    private AbstractOrderedLayout buildButtons() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);

        final Button okButton = new StudioButton(messages.getMessage(MessageKeys.OK));
        okButton.setWidth("75px");
        // The shortcut is registered as an action on the window, so Ctrl+Enter triggers OK from
        // anywhere inside it, not only while the button has focus.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER,
                ShortcutAction.ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        okButton.addClickListener((Button.ClickListener & Serializable) event -> confirm());
        buttonsLayout.addComponent(okButton);

        final Button cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        cancelButton.setWidth("75px");
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        // Clearing confirmed before close matters because close fires the close listeners, which
        // read this flag.
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> {
            confirmed = false;
            close();
        });
        buttonsLayout.addComponent(cancelButton);

        return buttonsLayout;
    }


    /**
     * Validation covers both the required-field check and the service validator; on success the
     * flag is set before close so listeners see it, and on failure the window stays open with a
     * tray message.
     */
    private void confirm() {
        try {
            nameField.validate();
            confirmed = true;
            close();
        } catch (InvalidValueException e) {
            // An empty required field fails with EmptyValueException, which gets its own localized
            // text; other failures show the validator's message as is.
            String message = e instanceof Validator.EmptyValueException ?
                    messages.getMessage("JelasticEnvironmentSelectWindow.validation.empty") : e.getMessage();
            app.showTrayMessage(message);
        }
    }

    /**
     * Returns the field's raw text, which may be null or empty; CreateEnvironmentCloseListener
     * checks for both.
     */
    @Nullable
    public String getEnvironmentName() {
        return (String) nameField.getValue();
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
