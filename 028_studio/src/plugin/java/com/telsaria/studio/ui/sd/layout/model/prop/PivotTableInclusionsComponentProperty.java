package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

public class PivotTableInclusionsComponentProperty extends ObjectComponentProperty {

    public PivotTableInclusionsComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor receives both the screen and the property name, so one editor factory can
        // serve each named inclusion property.
        return UiDesignerAdapter.getInstance(screen.getProject())
                .createPivotTableInclusionsEditor(screen, getProperty());
    }

    @Override
    public Object getValue(Component component) {
        Object  value = invokeGetter(this, component);
        // Any getter result that is not a PivotTableInclusions, null included, is turned into
        // null.
        return value instanceof PivotTableInclusions ? value : null;
    }

    @Override
    public void setValue(Component component, Object value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The setter is resolved on PivotTable with an exact PivotTableInclusions parameter; a
        // component of another class or a missing setter makes the reflective call throw.
        PivotTable.class.getMethod(getSetterName(), PivotTableInclusions.class).invoke(component, value);
    }

    @Override
    public PivotTableInclusions fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        // Only the first chart:<name> child is read; if there is none, the result is null.
        XmlTag functionTag = tag.findFirstSubTag("chart:" + getProperty());
        if (functionTag != null) {
            PivotTableInclusions result = new PivotTableInclusions(getProperty());
            result.fromXml(functionTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Every matching child is removed before the new value writes itself. A value that is not
        // a PivotTableInclusions fails at the cast.
        XmlTag[] functionTag = tag.findSubTags("chart:" + getProperty());
        for (XmlTag xmlTag : functionTag) {
            xmlTag.delete();
        }
        ((PivotTableInclusions)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
