/*
 * Table variant that adds only a fixedGrouping flag, which is stored and read back with no other
 * effect here.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

@VaadinComponent(com.vaadin.ui.Table.class)
@DisplayName("groupTable")
public class GroupTable extends Table  {

    private boolean fixedGrouping;

    public boolean isFixedGrouping() {
        return fixedGrouping;
    }

    public void setFixedGrouping(boolean fixedGrouping) {
        this.fixedGrouping = fixedGrouping;
    }
}
