/*
 * Exposes a DataGrid's column resize mode as the "columnResizeMode" property, defaulting to
 * ANIMATED, with a fixed list of choices. The constructor fills the choice map from the enum once.
 * getValue and setValue read and write the grid directly, fromXml parses the attribute of the same
 * name, and any other component type is ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class DataGridColumnResizeModeComponentProperty extends ComponentProperty {

    /**
     * Built once per property object and returned as is by getOptions. LinkedHashMap keeps the
     * enum's declaration order; keys are the constants and labels are their toString text.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public DataGridColumnResizeModeComponentProperty() {
        super("columnResizeMode", Type.OBJECT, DataGrid.ColumnResizeMode.ANIMATED, DataGrid.class);
        for (DataGrid.ColumnResizeMode mode : DataGrid.ColumnResizeMode.values()) {
            options.put(mode, mode.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof DataGrid) {
            return ((DataGrid) component).getColumnResizeMode();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value or a non-grid component leaves everything unchanged. Otherwise the value is
        // turned to text and parsed, so a constant and its string form take the same path.
        if (component instanceof DataGrid && value != null) {
            ((DataGrid) component).setColumnResizeMode(DataGrid.ColumnResizeMode.parse(value.toString()));
        }
    }

    @Override
    public DataGrid.ColumnResizeMode fromXml(Element componentElement) {
        // DOM getAttribute gives an empty string, not null, when the attribute is absent, and that
        // string is what reaches parse.
        return DataGrid.ColumnResizeMode.parse(componentElement.getAttribute(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }
}
