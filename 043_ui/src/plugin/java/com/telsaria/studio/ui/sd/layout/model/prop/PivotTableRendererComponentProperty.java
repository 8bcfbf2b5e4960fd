/*
 * Maps the renderer attribute of a PivotTable to and from PivotTable.Renderer values. The options
 * are fixed at construction: an empty entry, then every Renderer constant. Text from XML and
 * values set on the component are both turned into a Renderer through Renderer.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PivotTableRendererComponentProperty extends ComponentProperty {
    /**
     * Filled in the constructor. The empty string comes first, so the editor can offer no
     * renderer, and the constants follow in declaration order.
     */
    private Set<Object> options = new LinkedHashSet<>();

    public PivotTableRendererComponentProperty() {
        super("renderer", Type.OBJECT, null, PivotTable.class);
        options.add(StringUtils.EMPTY);
        options.addAll(Arrays.asList(PivotTable.Renderer.values()));
    }

    @Override
    public Object getValue(Component component) {
        // Components that are not a PivotTable give null instead of causing a cast failure.
        if (component instanceof PivotTable) {
            return ((PivotTable) component).getRenderer();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value leaves the current renderer unchanged. Any other value is turned into text
        // with toString and parsed, so a Renderer constant and its text form both go through the
        // same path.
        if (component instanceof PivotTable && value != null) {
            ((PivotTable) component).setRenderer(PivotTable.Renderer.parse(value.toString()));
        }
    }

    @Override
    public PivotTable.Renderer fromXml(XmlTag tag) {
        // The attribute is read under the property name, renderer. What an absent attribute yields
        // is left to Renderer.parse.
        return PivotTable.Renderer.parse(tag.getAttributeValue(getProperty()));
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
