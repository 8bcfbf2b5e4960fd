/*
 * Ties the PivotTable's renderer options to the object-property framework. The component's typed
 * accessors carry the value in and out. fromXml fills a new PivotTableRendererOptions from the
 * rendererOptions child, and _toXml clears old chart:rendererOptions children before the value
 * writes its own XML. The editor from createHandler gets only the app, with no screen set.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableRendererOptionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRendererOptionsComponentProperty extends ObjectComponentProperty {

    public PivotTableRendererOptionsComponentProperty() {
        super("rendererOptions", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        return new PivotTableRendererOptionsEditor(app);
    }

    @Override
    public Object getValue(Component component) {
        // Non-PivotTable components fail the cast with ClassCastException.
        return ((PivotTable) component).getRendererOptions();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setRendererOptions((PivotTableRendererOptions) value);
    }

    @Override
    public PivotTableRendererOptions fromXml(Element element) {
        // Null input and an element lacking a rendererOptions child both return null.
        if (element == null) {
            return null;
        }
        Element rowsEl = DomUtil.getChild(element, "rendererOptions");
        if (rowsEl != null) {
            PivotTableRendererOptions value = new PivotTableRendererOptions();
            // The new value parses the child element, not the outer one.
            value.fromXml(rowsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Existing chart:rendererOptions children are removed first, so each save leaves no stale
        // copy next to the new one.
        for (Element el : DomUtil.getChildren(element, "chart:rendererOptions")) {
            element.removeChild(el);
        }
        PivotTableRendererOptions rendererOptions = (PivotTableRendererOptions) value;
        rendererOptions.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:rendererOptions");
    }
}
