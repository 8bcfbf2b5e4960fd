/*
 * Exposes a data grid's column resize mode as a property with a strict choice list of all enum
 * constants. The value is read from and written to the grid, and parsed from the XML attribute
 * named columnResizeMode.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class DataGridColumnResizeModeComponentProperty extends ComponentProperty{
    /**
     * Holds all ColumnResizeMode constants in declaration order; every getOptions call returns
     * this same set instance.
     */
    private Set<Object> options;

    public DataGridColumnResizeModeComponentProperty() {
        super("columnResizeMode", Type.OBJECT, DataGrid.ColumnResizeMode.ANIMATED, DataGrid.class);
        options = (Set) StreamEx.of(DataGrid.ColumnResizeMode.values())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Object getValue(Component c) {
        if (c instanceof DataGrid) {
            return ((DataGrid) c).getColumnResizeMode();
        }
        return null;
    }

    @Override
    public void setValue(Component c, Object value) {
        // Non-grid components and null values are ignored. Otherwise the value's toString form is
        // handed to parse, so it must be text that parse accepts.
        if (c instanceof DataGrid && value != null) {
            ((DataGrid)c).setColumnResizeMode(DataGrid.ColumnResizeMode.parse(value.toString()));
        }
    }

    @Override
    public DataGrid.ColumnResizeMode fromXml(XmlTag tag) {
        // The attribute is read under the name given to the constructor; what a missing attribute
        // yields depends on parse.
        return DataGrid.ColumnResizeMode.parse(tag.getAttributeValue(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component c, Screen screenModel) {
        return options;
    }
}
