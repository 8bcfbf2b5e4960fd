/*
 * Backs the PivotTable "properties" setting in the designer. The value moves between component and
 * property through direct casts to PivotTable and PivotTableProperties. It is loaded from the
 * properties child of the component's XML and saved by deleting any chart:properties children and
 * letting PivotTableProperties write its own markup. Edits go through a PivotTablePropertiesEditor
 * given the current screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesComponentProperty extends ObjectComponentProperty {

    public PivotTablePropertiesComponentProperty() {
        super("properties", null, PivotTable.class);
    }

    /**
     * Every call makes a separate editor and sets its screen; the component and listener are
     * unused.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        PivotTablePropertiesEditor editor = new PivotTablePropertiesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    /**
     * Only PivotTable components are accepted; any other throws ClassCastException at the cast.
     */
    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object property) {
        ((PivotTable) component).setProperties((PivotTableProperties) property);
    }

    /**
     * Yields null when no element is passed or when it lacks a properties child.
     */
    @Override
    public PivotTableProperties fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, "properties");
        if (element != null) {
            PivotTableProperties properties = new PivotTableProperties();
            properties.fromXml(element);
            return properties;
        }

        return null;
    }

    /**
     * Earlier chart:properties children are removed first, so a save replaces them rather than
     * adding to them.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:properties");
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableProperties properties = (PivotTableProperties) property;
        properties.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:properties");
    }
}
