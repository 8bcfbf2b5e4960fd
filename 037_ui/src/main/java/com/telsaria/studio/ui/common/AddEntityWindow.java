package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Window;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Picker that closes as soon as an entity is chosen. After the window closes, callers check
 * isSelectionMade(). False means it was closed without a choice, and getSelected() is then null.
 */
public class AddEntityWindow extends Window {

    Entity selected;
    boolean selectionMade = false;

    public AddEntityWindow(List<Entity> configs) {

        setResizable(false);

        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);
        setCaption("Add entity");

        ComboBox comboBox = createComboBox(configs);
        layout.addComponent(comboBox);
        comboBox.focus();
        layout.setWidth("400px");
    }

    private ComboBox createComboBox(List<Entity> configs) {
        ComboBox comboBox = new ComboBox();
        comboBox.setWidth("100%");
        // Immediate mode sends the choice to the server at once, so the window closes right after
        // the pick.
        comboBox.setImmediate(true);
        // Prevents choosing the empty entry, which would close the window with a null selection.
        comboBox.setNullSelectionAllowed(false);

        for (Entity config : configs) {
            comboBox.addItem(config);
        }
        comboBox.addValueChangeListener(new EntitySelectListener(this));
        return comboBox;
    }

    @Nullable
    public Entity getSelected() {
        return selected;
    }

    public boolean isSelectionMade() {
        return selectionMade;
    }
}
