/*
 * Edits a DataGrid's "selectionMode", with SINGLE as the default. The choices are fixed to the
 * SelectionMode constants. Values are read from and written to the grid directly, and text from
 * the UI or from XML is converted with SelectionMode.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataGridSelectionModeComponentProperty extends ComponentProperty {

    /**
     * Built once in the constructor; insertion order follows the enum's declaration order, and the
     * labels are each constant's toString.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public DataGridSelectionModeComponentProperty() {
        super("selectionMode", ComponentProperty.Type.OBJECT, DataGrid.SelectionMode.SINGLE, DataGrid.class);
        for (DataGrid.SelectionMode mode : DataGrid.SelectionMode.values()) {
            options.put(mode, mode.toString());
        }
    }

    /**
     * Returns null for targets that are not a DataGrid.
     */
    @Override
    public Object getValue(Component target) {
        if (target instanceof DataGrid) {
            return ((DataGrid) target).getSelectionMode();
        }

        return null;
    }

    /**
     * Null values and non-DataGrid targets are ignored; the value's toString result is parsed, so
     * either a constant or its text can be passed.
     */
    @Override
    public void setValue(Component target, Object value) {
        if (target instanceof DataGrid && value != null) {
            DataGrid.SelectionMode sortMode = DataGrid.SelectionMode.parse(value.toString());
            ((DataGrid) target).setSelectionMode(sortMode);
        }
    }

    /**
     * Parses the "selectionMode" attribute of the tag.
     */
    @Override
    public DataGrid.SelectionMode fromXml(XmlTag xmlTag) {
        return DataGrid.SelectionMode.parse(xmlTag.getAttributeValue(getProperty()));
    }

    /**
     * STRICT means only the listed constants may be chosen.
     */
    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        return options;
    }
}
