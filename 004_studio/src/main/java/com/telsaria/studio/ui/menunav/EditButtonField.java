/*
 * Form field that shows only a small "edit" button in a full-width row under the given caption. A
 * click runs the supplied listener, and the field reports Object as its value type.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

class EditButtonField extends CustomField {
    private HorizontalLayout layout = new HorizontalLayout();

    EditButtonField(String caption, Button.ClickListener listener) {
        layout.setWidth("100%");
        setCaption(caption);

        Button editButton = new StudioButton("edit");
        editButton.setStyleName("small");
        editButton.addClickListener(listener);

        layout.addComponent(editButton);
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    protected Component initContent() {
        // Vaadin asks for the content lazily, and this returns the layout already filled by the
        // constructor.
        return layout;
    }
}
