/*
 * One class serves several PivotTable function properties. The name given to the constructor
 * chooses the setter used by reflection and the XML child tag ("chart:" plus the name). The same
 * name is also passed to both PivotTableFunction and PivotTableFunctionEditor. getValue keeps only
 * PivotTableFunction results, and _toXml deletes the old tags of its own name before writing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableFunctionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class PivotTableFunctionComponentProperty extends ObjectComponentProperty {

    public PivotTableFunctionComponentProperty(String property) {
        // The XML tag follows the name given here; for example, a property "foo" reads and writes
        // "chart:foo".
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor receives the property name, so each instance gets an editor for its own
        // function.
        return new PivotTableFunctionEditor(screen.getProject(), getProperty());
    }

    @Override
    public Object getValue(Component component) {
        Object value = invokeGetter(this, component);
        // Any other result, including null, is reported as null.
        if (value instanceof PivotTableFunction) {
            return value;
        } else {
            return null;
        }
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // The setter is looked up on PivotTable itself and must take a PivotTableFunction. Passing
        // a non-PivotTable component makes invoke throw IllegalArgumentException, and
        // @SneakyThrows passes reflection errors on unchecked.
        PivotTable.class.getMethod(getSetterName(), PivotTableFunction.class).invoke(component, value);
    }

    @Override
    public PivotTableFunction fromXml(XmlTag xmlTag) {
        if (xmlTag == null) {
            return null;
        }
        XmlTag tag = xmlTag.findFirstSubTag("chart:" + getProperty());
        if (tag != null) {
            // The new object is built with the same property name that selected the tag.
            PivotTableFunction obj = new PivotTableFunction(getProperty());
            obj.fromXml(tag);
            return obj;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Only children with this property's tag are deleted; tags belonging to other function
        // properties stay in place.
        XmlTag[] subTags = xmlTag.findSubTags("chart:" + getProperty());
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        PivotTableFunction obj = (PivotTableFunction) value;
        obj.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // The list holds the one tag name derived from this instance's property name.
        return Collections.singletonList("chart:" + getProperty());
    }
}
