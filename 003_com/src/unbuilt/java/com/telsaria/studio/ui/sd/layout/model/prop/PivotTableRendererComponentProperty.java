/*
 * Offers the PivotTable renderer as a strict choice list: a blank entry, then every
 * PivotTable.Renderer value, with text parsed back into a renderer.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PivotTableRendererComponentProperty extends ComponentProperty {

    /**
     * Insertion order is kept, so the blank option comes first and the renderers follow in enum
     * order.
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
            return ((PivotTable) component).getRenderer();
        }
        return null;
    }

    /**
     * Non-PivotTable components and null values are ignored; otherwise the value's toString result
     * is passed to parse, whether it was a Renderer or a string.
     */
    @Override
    public void setValue(Component component, Object property) {
        if ((component instanceof PivotTable) && (property != null)) {
            PivotTable table = (PivotTable) component;
            table.setRenderer(PivotTable.Renderer.parse(property.toString()));
        }
    }

    /**
     * Reads the attribute named after this property; DOM returns "" for a missing attribute, and
     * that is then parsed. The element must be non-null.
     */
    @Override
    public PivotTable.Renderer fromXml(Element element) {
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
