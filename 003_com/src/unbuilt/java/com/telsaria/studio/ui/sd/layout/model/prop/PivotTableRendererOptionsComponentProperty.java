/*
 * Ties the PivotTable rendererOptions setting to the designer. The live value is read and set
 * through direct casts, and loading builds a PivotTableRendererOptions from the rendererOptions
 * child of the component element. Saving removes chart:rendererOptions children before the value
 * writes itself. A PivotTableRendererOptionsEditor handles editing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableRendererOptionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRendererOptionsComponentProperty extends ObjectComponentProperty {

    public PivotTableRendererOptionsComponentProperty() {
        super("rendererOptions", null, PivotTable.class);
    }

    /**
     * A new editor is created from the app alone; no screen is set on it, and the other arguments
     * are unused.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        return new PivotTableRendererOptionsEditor(app);
    }

    /**
     * The unchecked cast requires a PivotTable; anything else throws ClassCastException.
     */
    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getRendererOptions();
    }

    @Override
    public void setValue(Component component, Object property) {
        ((PivotTable) component).setRendererOptions((PivotTableRendererOptions) property);
    }

    /**
     * Both a null element and a missing rendererOptions child produce null; otherwise a fresh
     * options object parses the child.
     */
    @Override
    public PivotTableRendererOptions fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, "rendererOptions");
        if (element != null) {
            PivotTableRendererOptions options = new PivotTableRendererOptions();
            options.fromXml(element);
            return options;
        }

        return null;
    }

    /**
     * Existing chart:rendererOptions children are deleted first, so repeated saves do not stack
     * stale copies beside the new one.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:rendererOptions");
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableRendererOptions rendererOptions = (PivotTableRendererOptions) property;
        rendererOptions.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:rendererOptions");
    }
}
