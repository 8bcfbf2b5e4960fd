/*
 * Light-styled panel that shows a label above a row of two borderless buttons, Edit and IDE, whose
 * click handlers come from the caller. The panel only wires the listeners, and what a click does
 * is up to them. The Edit button carries a test id and is exposed so the navigator panel can focus
 * it.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class NavigatorMenuPanel extends StudioPanel {

    protected Button editButton;
    protected Button ideButton;

    final FtsNavigatorPanel owner;

    NavigatorMenuPanel(FtsNavigatorPanel owner,
                      String labelText, Button.ClickListener editListener, Button.ClickListener ideListener) {
        this.owner = owner;

        setStyleName("light");

        // The casts below assume the panel content is a VerticalLayout.
        getContent().setStyleName("navigator-menu-layout");
        ((VerticalLayout) getContent()).setSpacing(true);
        ((VerticalLayout) getContent()).setMargin(true);

        // The text passed in, such as a config path, is shown as it is.
        addComponent(new Label(labelText));

        HorizontalLayout buttonsLayout = new HorizontalLayout();

        editButton = new StudioButton(owner.messages.get(Messages.Common.EDIT));
        TestIds.setComponentId(editButton, "menuNavigatorEditBtn");
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioIcon.EDIT);
        editButton.addClickListener(editListener);
        buttonsLayout.addComponent(editButton);

        ideButton = new StudioButton(owner.messages.get(Messages.Common.IDE));
        // The IDE button is disabled in a read-only app; the Edit button stays enabled, so any
        // read-only check is left to its listener.
        ideButton.setEnabled(!owner.app.isReadOnly());
        ideButton.addStyleName("borderless");
        ideButton.setIcon(FontAwesome.GEARS);
        ideButton.addClickListener(ideListener);
        buttonsLayout.addComponent(ideButton);

        addComponent(buttonsLayout);
    }

    public Button getEditButton() {
        return editButton;
    }
}
