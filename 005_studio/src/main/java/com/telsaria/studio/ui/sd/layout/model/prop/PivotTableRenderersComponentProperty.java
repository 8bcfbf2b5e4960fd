/*
 * Exposes the PivotTable's renderers value as an object property. getValue and setValue call the
 * PivotTable accessors directly with casts. fromXml reads the renderers child into a new
 * PivotTableRenderers, and _toXml removes earlier chart:renderers children before the value writes
 * itself into the element. createHandler returns an editor built from the app alone.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableRenderersEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRenderersComponentProperty extends ObjectComponentProperty {

    public PivotTableRenderersComponentProperty() {
        super("renderers", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        return new PivotTableRenderersEditor(app);
    }

    @Override
    public Object getValue(Component component) {
        // Any component passed here must be a PivotTable, otherwise the cast throws
        // ClassCastException.
        return ((PivotTable) component).getRenderers();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setRenderers((PivotTableRenderers) value);
    }

    @Override
    public PivotTableRenderers fromXml(Element element) {
        // Returns null both for a null element and for one with no renderers child.
        if (element == null) {
            return null;
        }
        Element renderersEl = DomUtil.getChild(element, "renderers");
        if (renderersEl != null) {
            PivotTableRenderers value = new PivotTableRenderers();
            value.fromXml(renderersEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Clearing every chart:renderers child first means repeated saves do not leave duplicates
        // under the same parent.
        for (Element el : DomUtil.getChildren(element, "chart:renderers")) {
            element.removeChild(el);
        }
        PivotTableRenderers renderers = (PivotTableRenderers) value;
        renderers.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Matches the tag cleared in _toXml.
        return Collections.singletonList("chart:renderers");
    }
}
