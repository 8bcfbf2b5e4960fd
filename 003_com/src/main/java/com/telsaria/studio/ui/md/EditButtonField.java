/*
 * Wraps one small edit button in a full-width horizontal layout so it can sit in a form as a
 * captioned field. Clicks go to the listener passed in, and the field holds no value of its own.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

class EditButtonField extends CustomField {
    private HorizontalLayout layout;

    EditButtonField(String caption, Button.ClickListener buttonClickListener) {
        this.layout = new HorizontalLayout();
        layout.setWidth("100%");
        setCaption(caption);
        Button btnEdit = new StudioButton("edit");
        btnEdit.setStyleName("small");
        btnEdit.addClickListener(buttonClickListener);

        layout.addComponent(btnEdit);
    }

    @Override
    public Class<?> getType() {
        // Object is reported as the value type because the field only hosts a button.
        return Object.class;
    }

    @Override
    protected Component initContent() {
        // The layout is built in the constructor, so the same instance is returned whenever Vaadin
        // asks for the content.
        return layout;
    }
}
