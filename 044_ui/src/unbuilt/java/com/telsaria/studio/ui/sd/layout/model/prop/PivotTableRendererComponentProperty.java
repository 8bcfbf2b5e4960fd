/*
 * Offers the "renderer" of a PivotTable as a choice among a blank entry and each Renderer
 * constant. Values from the designer arrive as objects whose toString is parsed back by
 * Renderer.parse. The same parse reads the attribute of the same name from XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable.Renderer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PivotTableRendererComponentProperty extends ComponentProperty {
    /**
     * Insertion order is kept, so the blank entry comes first and the constants follow in
     * declaration order; each key is a Renderer and its label is its toString.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public PivotTableRendererComponentProperty() {
        super("renderer", Type.OBJECT, null, PivotTable.class);

        options.put("", "");
        for (Renderer renderer : Renderer.values()) {
            options.put(renderer, renderer.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof PivotTable) {
            return ((PivotTable) component).getRenderer();
        } else {
            return null;
        }
    }

    @Override
    public void setValue(Component component, Object value) {
        // Null values and non-PivotTable components are ignored, leaving the current renderer in
        // place.
        if (component instanceof PivotTable && value != null) {
            ((PivotTable) component).setRenderer(Renderer.parse(value.toString()));
        }
    }

    @Override
    public Renderer fromXml(XmlTag root) {
        return Renderer.parse(root.getAttributeValue(getProperty()));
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
