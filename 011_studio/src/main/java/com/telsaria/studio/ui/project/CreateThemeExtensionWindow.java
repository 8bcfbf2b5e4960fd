/*
 * Builds a fixed-size dialog in which the user picks a theme from a combo box and confirms with
 * one button. The button's CreateThemeClickListener reads the box and calls back into the
 * navigator content passed here as owner.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class CreateThemeExtensionWindow extends Window {
    /**
     * Kept so the click listener can reach createThemeExtension and the app's notifications
     * through dialog.owner.
     */
    final ProjectNavigatorContent owner;

    public CreateThemeExtensionWindow(ProjectNavigatorContent owner) {
        super();
        this.owner = owner;
        setResizable(false);
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);
        setCaption("Create theme extension");
        layout.addComponent(new Label(owner.msg.getMessage("ThemeSelectionWindow.confirm")));
        ComboBox themeBox = new ComboBox();
        themeBox.setWidth("100%");
        themeBox.setImmediate(true);
        // With the preset value and null selection disabled, the box starts on the first item and
        // cannot be cleared. Text input is off, so only the two listed items can be chosen.
        themeBox.setRequired(true);
        themeBox.addItem("halo");
        themeBox.addItem("havana");
        themeBox.setValue("halo");
        themeBox.setNullSelectionAllowed(false);
        themeBox.setTextInputAllowed(false);
        layout.addComponent(themeBox);
        themeBox.focus();
        // The click listener also receives this window so that it can close it after a successful
        // selection.
        Button button = new StudioButton(owner.msg.getMessage(MessageKeys.OK));
        button.addClickListener(new CreateThemeClickListener(this, owner, themeBox));
        layout.addComponent(button);
        layout.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
        layout.setWidth("300px");
    }
}
