/*
 * Small window with one combo box of entities; picking an entry closes the window through
 * EntitySelectListener. Callers read isConfirmed and getSelected afterwards. If the window is
 * closed without a pick, getSelected stays null and isConfirmed stays false.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Window;

import java.util.List;

import javax.annotation.Nullable;

public class EntitySelectWindow extends Window {

    /**
     * Package-visible so that EntitySelectListener can write it.
     */
    Entity selected;
    boolean confirmed = false;

    public EntitySelectWindow(List<Entity> entityList) {
        setResizable(false);
        HorizontalLayout mainLayout = new HorizontalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        setContent(mainLayout);
        setCaption("Add entity");
        ComboBox entityCombo = createEntityCombo(entityList);
        mainLayout.addComponent(entityCombo);
        entityCombo.focus();
        mainLayout.setWidth("400px");
    }

    private ComboBox createEntityCombo(List<Entity> entityList) {
        ComboBox entityCombo = new ComboBox();
        entityCombo.setWidth("100%");
        // In immediate mode each selection goes to the server at once, so the listener fires when
        // the user picks.
        entityCombo.setImmediate(true);
        // With no null item, the user cannot pick an empty value for the listener to store.
        entityCombo.setNullSelectionAllowed(false);
        for (Entity entity : entityList) {
            entityCombo.addItem(entity);
        }
        entityCombo.addValueChangeListener(new EntitySelectListener(this));
        return entityCombo;
    }

    @Nullable
    public Entity getSelected() {
        return selected;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
