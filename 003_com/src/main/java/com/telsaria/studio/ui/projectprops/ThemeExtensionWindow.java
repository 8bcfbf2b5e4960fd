/*
 * Builds a small window where the user chooses a base theme for a new theme extension. A combo box
 * offers two fixed themes with halo preselected. The Create button's listener reads the box, calls
 * back into the navigator and closes the window.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class ThemeExtensionWindow extends Window {
    final ProjectNavigatorContent owner;

    public ThemeExtensionWindow(ProjectNavigatorContent navigator) {
        this.owner = navigator;
        this.setResizable(false);
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        this.setContent(layout);
        this.setCaption("Create theme extension");
        layout.addComponent(new Label(navigator.msg.getMessage("ThemeSelectionWindow.confirm")));
        ComboBox themeBox = new ComboBox();
        themeBox.setWidth("100%");
        // Immediate mode sends each selection to the server at once, so the click listener reads
        // the current choice.
        themeBox.setImmediate(true);
        themeBox.setRequired(true);
        themeBox.addItem("halo");
        themeBox.addItem("havana");
        themeBox.setValue("halo");
        // Null selection is disabled after the default is set, so the user cannot clear the
        // choice.
        themeBox.setNullSelectionAllowed(false);
        themeBox.setTextInputAllowed(false);
        layout.addComponent(themeBox);
        themeBox.focus();
        Button createButton = new StudioButton(navigator.msg.get(Messages.Common.CREATE));
        createButton.addClickListener(new ThemeExtensionCreateListener(this, navigator, themeBox));
        layout.addComponent(createButton);
        layout.setComponentAlignment(createButton, Alignment.MIDDLE_RIGHT);
        layout.setWidth("300px");
    }
}
