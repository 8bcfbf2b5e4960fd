/*
 * Connects a PivotTable's derived-properties value to the object-property machinery. getValue and
 * setValue go straight through the PivotTable accessors. fromXml builds a fresh
 * PivotTableDerivedProperties from a child element. _toXml clears existing chart:derivedProperties
 * children before the value writes itself into the element. The editor from createHandler is given
 * the screen before it is returned, and usedXmlTags reports the one tag this property writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableDerivedPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableDerivedPropertiesComponentProperty extends ObjectComponentProperty {

    public PivotTableDerivedPropertiesComponentProperty() {
        super("derivedProperties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTableDerivedPropertiesEditor editor = new PivotTableDerivedPropertiesEditor(app);
        // The screen is set before the editor is handed out, so callers receive an editor already
        // tied to this screen.
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The cast fails with ClassCastException for any component that is not a PivotTable.
        return ((PivotTable) component).getDerivedProperties();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setDerivedProperties((PivotTableDerivedProperties) value);
    }

    @Override
    public PivotTableDerivedProperties fromXml(Element element) {
        // A null element gives null, the same result as an element with no derivedProperties
        // child.
        if (element == null) {
            return null;
        }
        Element rowsEl = DomUtil.getChild(element, "derivedProperties");
        if (rowsEl != null) {
            PivotTableDerivedProperties value = new PivotTableDerivedProperties();
            value.fromXml(rowsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Removing every old chart:derivedProperties child first keeps repeated saves from leaving
        // several copies under the same parent.
        for (Element el : DomUtil.getChildren(element, "chart:derivedProperties")) {
            element.removeChild(el);
        }
        PivotTableDerivedProperties derivedProperties = (PivotTableDerivedProperties) value;
        derivedProperties.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:derivedProperties");
    }
}
