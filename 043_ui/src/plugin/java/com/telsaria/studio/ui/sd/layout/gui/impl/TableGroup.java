/*
 * Groups table columns: only TableColumn children are accepted, so a group cannot hold another
 * group or an action, and the fixed text "group" stands in for its id.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.vaadin.ui.Component;

@DisplayName("group")
public class TableGroup extends EmptyVBoxComponent implements CssNotSupported, IdNotSupported, ResponsiveNotSupported {

    @Override
    public boolean canContain(Component component) {
        return component instanceof TableColumn;
    }

    @Override
    public String getInsteadOfIdValue() {
        return "group";
    }
}
