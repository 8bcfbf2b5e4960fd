/*
 * Offers the pivot table renderer as a fixed choice list. The option map is built once per
 * instance and holds a blank entry followed by every Renderer constant, each labelled with its
 * toString. Reading and writing go through the PivotTable component, and values are turned into
 * Renderer constants with Renderer.parse. The XML value is read from an attribute named after the
 * property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable.Renderer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PivotTableRendererComponentProperty extends ComponentProperty {
    private Map<Object, String> options = new LinkedHashMap<>();
    {
        // The blank entry is added first, so it comes before the renderer constants in
        // LinkedHashMap order.
        options.put("","");
        for (Renderer t : Renderer.values()) {
            options.put(t, t.toString());
        }
    }

    public PivotTableRendererComponentProperty() {
        super("renderer", Type.OBJECT, null, PivotTable.class);
    }

    @Override
    public Object getValue(Component c) {
        // Components that are not a PivotTable return null instead of throwing.
        if (c instanceof PivotTable) {
            return ((PivotTable) c).getRenderer();
        }
        return null;
    }

    @Override
    public void setValue(Component c, Object value) {
        // Null values and non-PivotTable components are ignored. Any other value, whether a
        // Renderer or a string, goes through toString and Renderer.parse.
        if (c instanceof PivotTable && value != null) {
            ((PivotTable) c).setRenderer(Renderer.parse(value.toString()));
        }
    }

    @Override
    public Renderer fromXml(Element componentElement) {
        // Reads the "renderer" attribute; with no such attribute, DOM getAttribute returns an
        // empty string, which is passed to parse.
        return Renderer.parse(componentElement.getAttribute(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component c, Screen screen) {
        // Every call returns the same map instance.
        return options;
    }
}
