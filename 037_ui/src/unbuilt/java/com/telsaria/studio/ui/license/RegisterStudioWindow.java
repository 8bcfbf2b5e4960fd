/*
 * Collects a serial number and hands it to AppSubscriptionUtils.activate. A null or empty return
 * string counts as success, and any other text is shown as an error while the window stays open
 * for another try. The registered flag starts false and turns true only after a successful
 * activation. A caller can therefore read isRegistered after the window closes to tell success
 * from cancel.
 */
package com.telsaria.studio.ui.license;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ErrorDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

/**
 * License Key Registration window
 */
public class RegisterStudioWindow extends StudioWindow {

  public static final String FIELD_WIDTH = "250px";

  private final TextField serialField;

  private App app;
  private Messages messages;
  private AppSubscriptionUtils licenseManager;

  private boolean registered;

  public RegisterStudioWindow(App app, Messages messages, AppSubscriptionUtils licenseManager) {
    this.app = app;
    this.messages = messages;
    this.licenseManager = licenseManager;

    setCaption(messages.getMessage("regSt"));

    VerticalLayout layout = new VerticalLayout();
    layout.setSpacing(true);
    layout.setMargin(true);
    setContent(layout);

    HorizontalLayout hbox = new HorizontalLayout();
    hbox.setSpacing(true);

    Label label = new Label(messages.getMessage("RSP.SeN"));
    hbox.addComponent(label);
    hbox.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

    serialField = new TextField();
    // Marking the field required makes validate throw with the RSP.filSN text when the field is
    // empty, and validateFields turns that into an error notification.
    serialField.setRequired(true);
    serialField.setRequiredError(messages.getMessage("RSP.filSN"));
    serialField.setWidth(FIELD_WIDTH);
    hbox.addComponent(serialField);

    layout.addComponent(hbox);

    HorizontalLayout buttons = new HorizontalLayout();
    buttons.setSpacing(true);
    buttons.addComponent(createOkButton());
    buttons.addComponent(createCancelButton());

    layout.addComponent(buttons);
    layout.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
  }

  private Button createOkButton() {
    StudioButton button = new StudioButton(messages.getMessage(MessageKeys.OK));
    button.setClickShortcut(KeyCode.ENTER);
    button.addClickListener(event -> {
      if (validateFields()) {
        // activate reports failure through its returned text, which goes straight into the error
        // dialog body.
        String error = licenseManager.activate(serialField.getValue());
        if (Strings.isNullOrEmpty(error)) {
          app.showNotification(messages.getMessage("RSP.actSuc"));
          // Set before close, so anything that reads isRegistered once the window is closed sees
          // true.
          registered = true;
          close();
        } else {
          ErrorDialog.show(messages, messages.getMessage("RSP.actErr"), error);
        }
      }
    });
    return button;
  }

  private Button createCancelButton() {
    StudioButton button = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
    button.addClickListener(event -> close());
    return button;
  }

  /**
   * Returns false and notifies the user instead of passing the exception on, so the click handler
   * only needs a boolean check before calling activate.
   */
  private boolean validateFields() {
    try {
      serialField.validate();
      return true;
    } catch (InvalidValueException e) {
      app.showErrorNotification("Validation error", e.getMessage());
      return false;
    }
  }

  public boolean isRegistered() {
    return registered;
  }

  /**
   * Focusing the window puts the cursor in the serial field when it can take input, and otherwise
   * falls back to the window's own focus.
   */
  @Override
  public void focus() {
    if (serialField.isReadOnly() || !serialField.isEnabled())
      super.focus();
    else
      serialField.focus();
  }
}
