package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Config;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Window;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Picker that closes as soon as a config is chosen. After the window closes, callers check
 * isSelectionMade(). False means it was closed without a choice, and getSelected() is then null.
 */
public class AddEntityWindow extends Window {

    Config selected;
    boolean selectionMade = false;

    public AddEntityWindow(List<Config> configs) {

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

    private ComboBox createComboBox(List<Config> configs) {
        ComboBox comboBox = new ComboBox();
        comboBox.setWidth("100%");
        // Immediate mode sends the choice to the server at once, so the window closes right after
        // the pick.
        comboBox.setImmediate(true);
        // Prevents choosing the empty entry, which would close the window with a null selection.
        comboBox.setNullSelectionAllowed(false);

        for (Config config : configs) {
            comboBox.addItem(config);
        }
        comboBox.addValueChangeListener(new EntitySelectListener(this));
        return comboBox;
    }

    @Nullable
    public Config getSelected() {
        return selected;
    }

    public boolean isSelectionMade() {
        return selectionMade;
    }
}
