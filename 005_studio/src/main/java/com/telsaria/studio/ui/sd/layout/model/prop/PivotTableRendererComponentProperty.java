/*
 * Offers the PivotTable renderer as a strict choice list built from the PivotTable.Renderer enum,
 * with an empty entry first. Values from the editor are parsed from their string form before being
 * set. XML stores the renderer as an attribute named after the property rather than as a child
 * element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PivotTableRendererComponentProperty extends ComponentProperty {

    /**
     * LinkedHashMap keeps insertion order, so the empty option comes first and renderers follow
     * enum declaration order; the map is built once per instance and returned unchanged for every
     * component.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public PivotTableRendererComponentProperty() {
        super("renderer", Type.OBJECT, null, PivotTable.class);
        options.put("", "");
        for (PivotTable.Renderer renderer : PivotTable.Renderer.values()) {
            options.put(renderer, renderer.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof PivotTable) {
            PivotTable pivotTable = (PivotTable) component;
            return pivotTable.getRenderer();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null value or a non-PivotTable component is ignored, leaving the renderer unchanged;
        // any other value, enum or string, goes through toString and Renderer.parse.
        if (component instanceof PivotTable && value != null) {
            PivotTable pivotTable = (PivotTable) component;

            PivotTable.Renderer renderer = PivotTable.Renderer.parse(value.toString());
            pivotTable.setRenderer(renderer);
        }
    }

    @Override
    public PivotTable.Renderer fromXml(Element element) {
        // getAttribute returns an empty string when the attribute is missing, and that string is
        // passed to Renderer.parse like any other.
        return PivotTable.Renderer.parse(element.getAttribute(getProperty()));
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
