/*
 * A form field whose only visible content is a small "edit" button. Clicking it goes to a
 * MenuConfigClickListener, which gets this field, the owning layout and the item. The field
 * reports Object as its value type.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;

public class ItemEditField extends CustomField {

    private final Button editButton;
    LocMessageEditor editContext;
    final AbstractMenuItemLayout layout;

    public ItemEditField(AbstractMenuItemLayout layout, Item item, LocMessageEditor locContext) {
        super();

        this.layout = layout;
        editContext = locContext;

        setCaption("Caption");
        // The button is created in the constructor rather than in initContent. That way
        // initContent, which CustomField calls later to build the content, just returns this
        // existing button.
        editButton = new StudioButton("edit", new MenuConfigClickListener(this, layout, item));
        editButton.setStyleName("small");
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    protected Component initContent() {
        return editButton;
    }
}
