/*
 * For each table row, builds a combo box listing every ScreenType that edits the row's entity
 * through ScreensTypeChangeListener. The box starts at the entity's own type, or at DEFAULT when
 * the entity has none.
 */
package com.telsaria.studio.ui.standardscreens;

import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ScreenType;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;

class ScreensTypeColumnGenerator implements Table.ColumnGenerator {
    final StandardScreensPanel parent;

    ScreensTypeColumnGenerator(StandardScreensPanel parent) {
        this.parent = parent;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // Item ids are the Entity beans themselves, because the panel's table uses a
        // BeanItemContainer of Entity.
        final Entity entity = (Entity) itemId;
        ComboBox screenTypeCb = new ComboBox();
        screenTypeCb.setWidth(100, Sizeable.Unit.PERCENTAGE);
        screenTypeCb.setNullSelectionAllowed(false);
        screenTypeCb.setTextInputAllowed(false);
        screenTypeCb.addItems((Object[]) ScreenType.values());
        // The listener is attached before the initial value is set, so setValue fires it and an
        // entity with no type gets DEFAULT written back.
        screenTypeCb.addValueChangeListener(new ScreensTypeChangeListener(this, entity));
        ScreenType screensType = entity.getStandardScreensType();
        screenTypeCb.setValue(screensType != null ? screensType : ScreenType.DEFAULT);
        return screenTypeCb;
    }
}
