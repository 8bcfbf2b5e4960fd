/*
 * Maps a pivot-table property whose value is a PivotTablePropertiesList between a PivotTable
 * component and its layout XML. The property is named at construction. That name fixes both the
 * reflective accessors and the child tag "chart:<name>", so one class serves several properties.
 * fromXml builds a new value from the first such tag. _toXml deletes every such tag and then lets
 * the value write itself under root.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PivotTablePropertiesListComponentProperty extends ObjectComponentProperty {
    public PivotTablePropertiesListComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTablePropertiesListEditor(screen, getProperty());
    }

    @Override
    public Object getValue(Component component) {
        // Anything other than a PivotTablePropertiesList, null included, is reported as no value.
        Object rawPivotTablePropertiesList = invokeGetter(this, component);
        if (rawPivotTablePropertiesList instanceof PivotTablePropertiesList) {
            return rawPivotTablePropertiesList;
        } else {
            return null;
        }
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter must exist on PivotTable with a PivotTablePropertiesList parameter;
            // failures in its lookup or in invoke land in the catch.
            PivotTable.class.getMethod(getSetterName(), PivotTablePropertiesList.class).invoke(component, value);
        } catch (Throwable e) {
            // Checked reflection exceptions leave unwrapped, for example an
            // InvocationTargetException from a setter that throws.
            throw rethrow(e);
        }
    }

    @Override
    public PivotTablePropertiesList fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        XmlTag sub = root.findFirstSubTag("chart:" + getProperty());
        if (sub != null) {
            PivotTablePropertiesList res = new PivotTablePropertiesList(getProperty());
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

        PivotTablePropertiesList pti = (PivotTablePropertiesList) value;
        pti.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the erased T throws the original object unchanged. Because T is inferred as
        // RuntimeException at the call, no throws clause is needed there.
        throw (T) thrown;
    }
}
