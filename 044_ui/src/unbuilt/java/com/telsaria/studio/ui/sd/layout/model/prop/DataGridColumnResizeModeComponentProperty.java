/*
 * Edits a DataGrid's "columnResizeMode", with ANIMATED as the default. The choices are fixed to
 * the ColumnResizeMode constants. Values are read from and written to the grid directly, and
 * strings from the UI or from XML are converted with ColumnResizeMode.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataGridColumnResizeModeComponentProperty extends ComponentProperty {

    /**
     * Filled once in the constructor; LinkedHashMap keeps the enum's declaration order, and the
     * labels are the constants' toString values.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public DataGridColumnResizeModeComponentProperty() {
        super("columnResizeMode", ComponentProperty.Type.OBJECT, DataGrid.ColumnResizeMode.ANIMATED, DataGrid.class);

        for (DataGrid.ColumnResizeMode resizeMode : DataGrid.ColumnResizeMode.values()) {
            options.put(resizeMode, resizeMode.toString());
        }
    }

    /**
     * Non-DataGrid targets have no value and give null.
     */
    @Override
    public Object getValue(Component target) {
        if (target instanceof DataGrid) {
            return ((DataGrid) target).getColumnResizeMode();
        }

        return null;
    }

    /**
     * Null values and non-DataGrid targets are ignored; otherwise the value's toString result is
     * passed to parse, so the value may be a constant or its text.
     */
    @Override
    public void setValue(Component target, Object value) {
        if (target instanceof DataGrid && value != null) {
            DataGrid.ColumnResizeMode sortMode = DataGrid.ColumnResizeMode.parse(value.toString());
            ((DataGrid) target).setColumnResizeMode(sortMode);
        }
    }

    /**
     * Reads the XML attribute named by this property, "columnResizeMode", and hands it to parse.
     */
    @Override
    public DataGrid.ColumnResizeMode fromXml(XmlTag xmlTag) {
        return DataGrid.ColumnResizeMode.parse(xmlTag.getAttributeValue(getProperty()));
    }

    /**
     * STRICT limits input to the listed constants.
     */
    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        return options;
    }}
