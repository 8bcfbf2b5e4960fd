/*
 * Exposes a DataGrid's selection mode as the object-typed property "selectionMode", defaulting to
 * SINGLE. XML attribute text is turned into a mode by SelectionMode.parse. The editor offers a
 * strict list of every enum constant. A chosen value is applied to the grid by parsing its string
 * form. Components that are not a DataGrid are skipped: the getter returns null and the setter
 * does nothing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid.SelectionMode;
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

public class DataGridSelectionModeComponentProperty extends ComponentProperty {

    /**
     * Created once per property instance; the LinkedHashSet keeps the constants in declaration
     * order for display.
     */
    private Set<Object> options = StreamEx.of(SelectionMode.values())
            .collect(Collectors.toCollection(LinkedHashSet::new));

    public DataGridSelectionModeComponentProperty() {
        super("selectionMode", Type.OBJECT, SelectionMode.SINGLE, DataGrid.class);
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
        // Null leaves the grid's mode unchanged. Any other value is stringified and passed through
        // SelectionMode.parse, the same path XML reading uses.
        if (component instanceof DataGrid && value != null) {
            ((DataGrid) component).setSelectionMode(SelectionMode.parse(value.toString()));
        }
    }

    @Override
    public SelectionMode fromXml(XmlTag tag) {
        // Reads the "selectionMode" attribute named by getProperty. The result for an absent
        // attribute is whatever SelectionMode.parse returns.
        return SelectionMode.parse(tag.getAttributeValue(getProperty()));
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
