/*
 * Exposes a data grid's selection mode as an editable layout property whose choices are every
 * SelectionMode constant. The options map is filled once in the constructor and the same map is
 * returned by each getOptions call. Values are read from and written to the grid directly, and XML
 * attribute text is turned into a constant through SelectionMode.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class DataGridSelectionModeComponentProperty extends ComponentProperty {

    /**
     * Keys are the enum constants themselves, in declaration order, each labelled with its
     * toString text.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public DataGridSelectionModeComponentProperty() {
        super("selectionMode", Type.OBJECT, DataGrid.SelectionMode.SINGLE, DataGrid.class);
        for (DataGrid.SelectionMode value : DataGrid.SelectionMode.values()) {
            options.put(value, value.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof DataGrid) {
            return ((DataGrid) component).getSelectionMode();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // Passing through toString lets both a SelectionMode constant and its text form be set; a
        // null value leaves the grid unchanged.
        if (component instanceof DataGrid && value != null) {
            ((DataGrid) component).setSelectionMode(DataGrid.SelectionMode.parse(value.toString()));
        }
    }

    @Override
    public DataGrid.SelectionMode fromXml(Element element) {
        return DataGrid.SelectionMode.parse(element.getAttribute(getProperty()));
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
