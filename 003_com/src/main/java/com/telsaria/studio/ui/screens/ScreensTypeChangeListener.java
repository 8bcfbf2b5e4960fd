package com.telsaria.studio.ui.screens;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.data.Property;

/**
 * Writes the chosen type directly into the entity. Null can't arrive because null selection is
 * disabled.
 */
class ScreensTypeChangeListener implements Property.ValueChangeListener {
    final MappingEntity m;
    final ScreensTypeCellGenerator screensTypeCellGenerator;

    ScreensTypeChangeListener(ScreensTypeCellGenerator screensTypeCellGenerator, MappingEntity m) {
        this.screensTypeCellGenerator = screensTypeCellGenerator;
        this.m = m;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        MappingEntity.StandardScreensType type = (MappingEntity.StandardScreensType) event.getProperty().getValue();
        m.setStandardScreensType(type);
    }
}
