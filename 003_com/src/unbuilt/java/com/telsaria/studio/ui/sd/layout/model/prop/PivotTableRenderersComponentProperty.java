/*
 * Exposes the PivotTable renderers setting as the "renderers" designer property. Values pass
 * straight through the table's getter and setter and are loaded from the renderers child of the
 * component XML. They are saved by first removing chart:renderers children and then letting
 * PivotTableRenderers write itself. Editing uses a PivotTableRenderersEditor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableRenderersEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRenderersComponentProperty extends ObjectComponentProperty {

    public PivotTableRenderersComponentProperty() {
        super("renderers", null, PivotTable.class);
    }

    /**
     * Builds the editor from the app only, without a screen; the component, screen and listener
     * are ignored.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        return new PivotTableRenderersEditor(app);
    }

    /**
     * Assumes a PivotTable; other components throw ClassCastException.
     */
    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getRenderers();
    }

    @Override
    public void setValue(Component component, Object property) {
        ((PivotTable) component).setRenderers((PivotTableRenderers) property);
    }

    /**
     * Returns null when the element is null or has no renderers child; otherwise a new
     * PivotTableRenderers parses the child.
     */
    @Override
    public PivotTableRenderers fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, "renderers");
        if (element != null) {
            PivotTableRenderers renderers = new PivotTableRenderers();
            renderers.fromXml(element);
            return renderers;
        }

        return null;
    }

    /**
     * Stale chart:renderers children are removed before writing, so older copies do not remain
     * after repeated saves.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:renderers");
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableRenderers renderers = (PivotTableRenderers) property;
        renderers.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:renderers");
    }
}
