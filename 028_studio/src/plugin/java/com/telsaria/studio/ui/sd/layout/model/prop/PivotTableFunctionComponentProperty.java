package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

public class PivotTableFunctionComponentProperty extends ObjectComponentProperty {

    public PivotTableFunctionComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // Unlike the fixed-name pivot properties, the editor is created from the property name,
        // not the screen.
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableFunctionEditor(getProperty());
    }

    @Override
    public Object getValue(Component component) {
        Object  value = invokeGetter(this, component);
        // A getter result of any other type, including null, is reported as null.
        return value instanceof PivotTableFunction ? value : null;
    }

    @Override
    public void setValue(Component component, Object value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method is resolved on PivotTable with an exact PivotTableFunction parameter, so the
        // component must be a PivotTable that has a setter with that signature; otherwise the
        // reflective call throws.
        PivotTable.class.getMethod(getSetterName(), PivotTableFunction.class).invoke(component, value);
    }

    @Override
    public PivotTableFunction fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        XmlTag functionTag = tag.findFirstSubTag("chart:" + getProperty());
        if (functionTag != null) {
            PivotTableFunction result = new PivotTableFunction(getProperty());
            result.fromXml(functionTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // All chart:<name> children are deleted before writing, so repeated saves do not pile up
        // copies. The cast below requires a PivotTableFunction.
        XmlTag[] functionTag = tag.findSubTags("chart:" + getProperty());
        for (XmlTag xmlTag : functionTag) {
            xmlTag.delete();
        }
        ((PivotTableFunction)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
