/*
 * Builds a combo box in each table row so the user can pick the standard-screens type of that
 * row's MappingEntity. A listener made for each cell writes the choice back to the entity.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;

class ScreensTypeCellGenerator implements Table.ColumnGenerator {
    final StandardScreensPanel panel;

    ScreensTypeCellGenerator(StandardScreensPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        MappingEntity entity = (MappingEntity) itemId;
        ComboBox cb = new ComboBox();
        cb.setWidth(100, Sizeable.Unit.PERCENTAGE);
        cb.setNullSelectionAllowed(false);
        cb.setTextInputAllowed(false);
        // Every enum constant is offered. Null selection and typed input are off, so only a listed
        // type can be chosen.
        cb.addItems((Object[]) MappingEntity.StandardScreensType.values());
        cb.addValueChangeListener(new ScreensTypeChangeListener(this, entity));

        MappingEntity.StandardScreensType screensType = entity.getStandardScreensType();
        // The listener is attached before this first setValue, so an entity with no type gets
        // BROWSER_AND_EDITOR written into it as soon as its cell is generated.
        cb.setValue(screensType != null ? screensType : MappingEntity.StandardScreensType.BROWSER_AND_EDITOR);
        return cb;
    }
}
