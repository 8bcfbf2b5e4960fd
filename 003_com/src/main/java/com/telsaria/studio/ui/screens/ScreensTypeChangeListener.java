/*
 * Writes the type chosen in one row's combo box into the MappingEntity bound to that row, so the
 * entity holds the selection rather than the table.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.data.Property;

class ScreensTypeChangeListener implements Property.ValueChangeListener {
    final MappingEntity entity;
    final ScreensTypeCellGenerator screensTypeCellGenerator;

    ScreensTypeChangeListener(ScreensTypeCellGenerator screensTypeCellGenerator, MappingEntity entity) {
        this.screensTypeCellGenerator = screensTypeCellGenerator;
        this.entity = entity;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The cast holds because the combo box that fires this event offers only
        // StandardScreensType constants.
        MappingEntity.StandardScreensType type = (MappingEntity.StandardScreensType) event.getProperty().getValue();
        entity.setStandardScreensType(type);
    }
}
