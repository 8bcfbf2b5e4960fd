/*
 * Maps a PivotTableInclusions-valued property of a PivotTable, named at construction, between the
 * component and its layout XML, and builds a PivotTableInclusionsEditor for it. The one name
 * drives the reflective getter and setter and the tag "chart:<name>". It is also handed to the
 * editor and to each new value, so one class can serve several properties. Reading parses the
 * first such tag; writing deletes all of them and then delegates to the value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableInclusionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PivotTableInclusionsComponentProperty extends ObjectComponentProperty {
    public PivotTableInclusionsComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor is given the property name here and the screen just after, before the
        // designer receives it.
        PivotTableInclusionsEditor ed = new PivotTableInclusionsEditor(screen.getProject(), getProperty());
        ed.setScreen(screen);

        return ed;
    }

    @Override
    public Object getValue(Component component) {
        Object rawPivotTableInclusions = invokeGetter(this, component);
        // A getter result of any other type, null among them, reads as no value.
        if (rawPivotTableInclusions instanceof PivotTableInclusions) {
            return rawPivotTableInclusions;
        } else {
            return null;
        }
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // Any reflection error is rethrown as is, including an InvocationTargetException that
            // wraps the setter's own exception.
            PivotTable.class.getMethod(getSetterName(), PivotTableInclusions.class).invoke(component, value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public PivotTableInclusions fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        XmlTag sub = root.findFirstSubTag("chart:" + getProperty());
        if (sub != null) {
            PivotTableInclusions res = new PivotTableInclusions(getProperty());
            res.fromXml(sub);
            return res;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        XmlTag[] subTags = root.findSubTags("chart:" + getProperty());
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        PivotTableInclusions pti = (PivotTableInclusions) value;
        pti.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast rethrows the same object while letting callers skip a throws clause.
        throw (T) thrown;
    }
}
