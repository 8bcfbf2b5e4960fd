/*
 * Writes the screen type picked in a table cell's combo box directly into that row's entity, so
 * the choice is stored on the entity itself.
 */
package com.telsaria.studio.ui.standardscreens;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ScreenType;
import com.vaadin.data.Property;

class ScreensTypeChangeListener implements Property.ValueChangeListener {
    final Entity entity;
    final ScreensTypeColumnGenerator generator;

    ScreensTypeChangeListener(ScreensTypeColumnGenerator generator, Entity entity) {
        this.generator = generator;
        this.entity = entity;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        entity.setStandardScreensType((ScreenType) event.getProperty().getValue());
    }
}
