/*
 * Builds a light panel holding a caption label and a row with an edit and a source button. All
 * click behavior comes from the two listeners passed in, so subclasses only choose the caption and
 * the listeners. The source button starts disabled in read-only mode, and getEditButton lets the
 * content toggle the edit button.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class NavigatorPanel extends StudioPanel {

    protected Button editButton;
    protected Button settingsButton;

    /**
     * Supplies the messages and the app's read-only state used while the buttons are built.
     */
    final MenuNavigatorContent navigator;

    NavigatorPanel(final MenuNavigatorContent outer,
                   final String caption,
                   final Button.ClickListener editListener,
                   final Button.ClickListener settingsListener) {
        this.navigator = outer;

        setStyleName("light");
        getContent().setStyleName("navigator-menu-layout");
        ((VerticalLayout) getContent()).setSpacing(true);
        ((VerticalLayout) getContent()).setMargin(true);

        addComponent(new Label(caption));

        HorizontalLayout buttonsLayout = new HorizontalLayout();

        editButton = new StudioButton(navigator.messages.getMessage(MessageKeys.EDIT));
        // Every panel built from this class gives its edit button the same component id.
        ComponentIds.assignId(editButton, "menuNavigatorEditBtn");
        editButton.addStyleName("borderless");
        editButton.setIcon(ButtonIcons.EDIT);

        editButton.addClickListener(editListener);
        buttonsLayout.addComponent(editButton);

        settingsButton = new StudioButton(navigator.messages.getMessage(MessageKeys.SOURCE));
        settingsButton.setEnabled(!navigator.app.isReadOnlyMode());
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);

        settingsButton.addClickListener(settingsListener);
        buttonsLayout.addComponent(settingsButton);

        addComponent(buttonsLayout);
    }

    public Button getEditButton() {
        return editButton;
    }
}
