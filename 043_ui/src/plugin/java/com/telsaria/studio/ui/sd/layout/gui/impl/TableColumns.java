/*
 * Container node for a table's columns that accepts only columns, column groups and actions as
 * children and uses the fixed text "columns" in place of an id.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.vaadin.ui.Component;

@DisplayName("columns")
public class TableColumns extends EmptyVBoxComponent implements CssNotSupported, IdNotSupported, ResponsiveNotSupported {

    @Override
    public boolean canContain(Component component) {
        // Action comes from the nogui package; any other component, including another
        // TableColumns, is refused.
        return component instanceof TableColumn || component instanceof TableGroup || component instanceof Action;
    }

    @Override
    public String getInsteadOfIdValue() {
        return "columns";
    }
}
