/*
 * Builds a modal, non-resizable form for creating a custom theme from a name and a base theme. The
 * name field is required and checked by ThemeNameValidator. The base theme combo offers two fixed
 * themes and defaults to halo. The Create button validates both fields, passes their values to the
 * navigator's createCustomTheme and closes the window. A validation failure is shown as an error
 * with details and leaves the window open.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

public class CustomThemeCreationWindow extends Window {
    final ProjectNavigatorContent owner;

    public CustomThemeCreationWindow(ProjectNavigatorContent navigator) {
        this.owner = navigator;
        this.setResizable(false);
        this.setModal(true);
        this.setCaption(navigator.messages.getMessage("CustomThemeCreationWindow.caption"));
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        this.setContent(layout);
        // Two columns by two rows. addComponent fills cells left to right, so the four adds below
        // place a label then its field in each row.
        GridLayout grid = new GridLayout(2, 2);
        // Only the input column grows with the width; the labels keep their natural width.
        grid.setColumnExpandRatio(1, 1.0F);
        grid.setSpacing(true);
        grid.setWidth("100%");
        layout.addComponent(grid);
        Label nameLabel = new Label(navigator.messages.getMessage("CustomThemeCreationWindow.themeName"));
        nameLabel.setWidthUndefined();
        grid.addComponent(nameLabel);
        grid.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
        TextField nameField = new TextField();
        nameField.setWidth("100%");
        nameField.setImmediate(true);
        nameField.setRequired(true);
        // The required-error text includes the label's caption, so the message names the empty
        // field.
        nameField.setRequiredError(navigator.messages.format("CustomThemeCreationWindow.requiredField", new Object[]{nameLabel.getValue()}));
        nameField.addValidator(new ThemeNameValidator(navigator));
        nameField.focus();
        grid.addComponent(nameField);
        Label baseThemeLabel = new Label(navigator.messages.getMessage("CustomThemeCreationWindow.baseTheme"));
        baseThemeLabel.setWidthUndefined();
        grid.addComponent(baseThemeLabel);
        grid.setComponentAlignment(baseThemeLabel, Alignment.MIDDLE_LEFT);
        ComboBox baseThemeBox = new ComboBox();
        baseThemeBox.setWidth("100%");
        baseThemeBox.setImmediate(true);
        baseThemeBox.setRequired(true);
        baseThemeBox.setRequiredError(navigator.messages.format("CustomThemeCreationWindow.requiredField", new Object[]{baseThemeLabel.getValue()}));
        baseThemeBox.addItem("halo");
        baseThemeBox.addItem("havana");
        baseThemeBox.setValue("halo");
        baseThemeBox.setNullSelectionAllowed(false);
        baseThemeBox.setTextInputAllowed(false);
        grid.addComponent(baseThemeBox);
        Button createButton = new StudioButton(navigator.messages.get(Messages.Common.CREATE));
        createButton.addClickListener((Button.ClickListener & Serializable)(event) -> {
            try {
                // Vaadin checks the required flag before custom validators, so an empty name
                // reports the required error and never reaches ThemeNameValidator. The name field
                // is checked first, and the first failure throws before the base theme is checked.
                nameField.validate();
                baseThemeBox.validate();
                this.owner.createCustomTheme((String)nameField.getValue(), (String)baseThemeBox.getValue());
                // The window closes only if createCustomTheme returns without throwing.
                this.close();
            } catch (Validator.InvalidValueException e) {
                // The message is either the validator's text or the field's required-error text.
                this.owner.app.showErrorWithDetails("Validation error", e.getMessage());
            }
        });
        layout.addComponent(createButton);
        layout.setComponentAlignment(createButton, Alignment.MIDDLE_RIGHT);
        layout.setWidth("500px");
    }
}
