/*
 * Exposes a DataGrid's column resize mode as the object-typed property "columnResizeMode",
 * defaulting to ANIMATED. XML values pass through ColumnResizeMode.parse on the attribute text.
 * The editor shows a strict pick list of every enum constant. Chosen values are written back by
 * parsing their string form. The getter and setter ignore components that are not a DataGrid; the
 * getter returns null for them.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid.ColumnResizeMode;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class DataGridColumnResizeModeComponentProperty extends ComponentProperty {

    /**
     * Built once per property instance; the LinkedHashSet keeps the enum's declaration order in
     * the option list.
     */
    private Set<Object> options = StreamEx.of(ColumnResizeMode.values())
            .collect(Collectors.toCollection(LinkedHashSet::new));

    public DataGridColumnResizeModeComponentProperty() {
        super("columnResizeMode", Type.OBJECT, ColumnResizeMode.ANIMATED, DataGrid.class);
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
        // A null value is ignored and the grid keeps its current mode. Otherwise the value is
        // turned into text with toString and goes through the same ColumnResizeMode.parse used for
        // XML.
        if (component instanceof DataGrid && value != null) {
            ((DataGrid) component).setColumnResizeMode(ColumnResizeMode.parse(value.toString()));
        }
    }

    @Override
    public ColumnResizeMode fromXml(XmlTag tag) {
        // Reads the attribute named by getProperty, that is "columnResizeMode". What a missing
        // attribute yields is decided by ColumnResizeMode.parse.
        return ColumnResizeMode.parse(tag.getAttributeValue(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return options;
    }

}
