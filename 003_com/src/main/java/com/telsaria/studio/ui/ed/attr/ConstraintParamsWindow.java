/*
 * Shows a constraint's parameter form in a dialog with OK and Cancel buttons, and records whether
 * the form was accepted. OK validates every Field in the form and closes the window only if all of
 * them pass. On a failure it shows the validator's message and leaves the window open. Cancel, Esc
 * or any other way of closing leaves the accepted flag false. The layout that opens the window
 * reads isValid from its close listener to decide whether to keep the edited values.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

class ConstraintParamsWindow extends StudioWindow {
    private FormGridLayout form;
    private Messages messages;
    private boolean valid;
    final BeanValidationLayout layout;

    ConstraintParamsWindow(final BeanValidationLayout layout, final FormGridLayout form, final String caption, final Messages messages) {
        this.layout = layout;
        this.form = form;
        this.messages = messages;
        this.setWidth(500.0f, Sizeable.Unit.PIXELS);
        this.setCaption("@" + caption);
        final VerticalLayout dialogContent = new VerticalLayout();
        dialogContent.setSpacing(true);
        dialogContent.setMargin(true);
        dialogContent.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        this.setContent(dialogContent);
        dialogContent.addComponent(form);
        final HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(this.createOkButton());
        buttonsLayout.addComponent(this.createCancelButton());
        dialogContent.addComponent(buttonsLayout);
        dialogContent.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);
    }

    /**
     * Key code 13 with modifier 17 gives the Ctrl+Enter shortcut named in the tooltip. The button
     * is disabled when the app is read-only, so a read-only window can only be cancelled.
     */
    private Button createOkButton() {
        final Button okButton = new StudioButton();
        okButton.setWidthUndefined();
        okButton.setCaption(this.messages.get(Messages.Common.OK));
        okButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The window closes only after validation succeeds, because the close listener treats
            // a closed window with valid set as accepted.
            if (this.validateForm()) {
                this.close();
                return;
            }
            else {
                return;
            }
        });
        this.addAction(new Button.ClickShortcut(okButton, 13, new int[]{17}));
        okButton.setDescription("Ctrl+Enter");
        okButton.setEnabled(!this.layout.app.isReadOnly());
        return okButton;
    }

    private Button createCancelButton() {
        final Button cancelButton = new StudioButton();
        cancelButton.setWidthUndefined();
        cancelButton.setCaption(this.messages.get(Messages.Common.CANCEL));
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> this.close());
        // Key code 27 with no modifiers is the Esc shortcut named in the tooltip.
        cancelButton.setClickShortcut(27, new int[0]);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    /**
     * Fields are checked in form order, and the first InvalidValueException ends the loop, so only
     * that field's message is shown. Components that are not Fields are skipped.
     */
    private boolean validateForm() {
        try {
            for (final Component component : this.form) {
                if (!(component instanceof Field)) {
                    continue;
                }
                ((Field)component).validate();
            }
            // valid is never reset, which works because each click opens a new window.
            this.valid = true;
            return true;
        }
        catch (Validator.InvalidValueException e) {
            this.layout.app.showError(e.getMessage());
            return false;
        }
    }

    boolean isValid() {
        return this.valid;
    }
}
