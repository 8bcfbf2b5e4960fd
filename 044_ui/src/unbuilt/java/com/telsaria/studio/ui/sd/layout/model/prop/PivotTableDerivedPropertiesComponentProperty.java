/*
 * Edits the "derivedProperties" object property of PivotTable components through a
 * chart:derivedProperties child tag. fromXml builds a PivotTableDerivedProperties from the first
 * matching child. _toXml deletes all matching children and then lets the value write itself.
 * getValue and setValue read and set the object directly on the PivotTable. createHandler supplies
 * a PivotTableDerivedPropertiesEditor bound to the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableDerivedPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class PivotTableDerivedPropertiesComponentProperty extends ObjectComponentProperty {

    public PivotTableDerivedPropertiesComponentProperty() {
        super("derivedProperties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is created per call, given the project and then the screen.
        PivotTableDerivedPropertiesEditor editor = new PivotTableDerivedPropertiesEditor(screen.getProject());
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The cast is unchecked, so a component of any other type throws ClassCastException.
        return ((PivotTable) component).getDerivedProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setDerivedProperties((PivotTableDerivedProperties) value);
    }

    @Override
    public PivotTableDerivedProperties fromXml(XmlTag xmlTag) {
        // A null tag or a missing chart:derivedProperties child gives null rather than an empty
        // object.
        if (xmlTag == null) {
            return null;
        }
        XmlTag tag = xmlTag.findFirstSubTag("chart:derivedProperties");
        if (tag != null) {
            PivotTableDerivedProperties obj = new PivotTableDerivedProperties();
            obj.fromXml(tag);
            return obj;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Removing every earlier chart:derivedProperties child leaves only the content written by
        // obj.toXml, even if the tag held several.
        XmlTag[] subTags = xmlTag.findSubTags("chart:derivedProperties");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        // The value must be a non-null PivotTableDerivedProperties for the cast and the toXml
        // call.
        PivotTableDerivedProperties obj = (PivotTableDerivedProperties) value;
        obj.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // Uses the same prefixed tag name as fromXml and _toXml.
        return Collections.singletonList("chart:derivedProperties");
    }
}
