/*
 * Binds the fixed "properties" property of a PivotTable to its layout XML and to a
 * PivotTablePropertiesEditor that the designer shows for it. Component access is a direct cast to
 * PivotTable followed by getProperties or setProperties. On load the first "chart:properties"
 * child is parsed into a new PivotTableProperties. On save all such children are removed and the
 * value writes itself under root.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PivotTablePropertiesComponentProperty extends ObjectComponentProperty {
    public PivotTablePropertiesComponentProperty() {
        super("properties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // Each call builds a new editor for the screen's project and attaches the screen before
        // returning it.
        PivotTablePropertiesEditor ed = new PivotTablePropertiesEditor(screen.getProject());
        ed.setScreen(screen);

        return ed;
    }

    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setProperties((PivotTableProperties) value);
    }

    @Override
    public PivotTableProperties fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        // A null root and a missing child both give null, so callers must handle an absent value.
        XmlTag sub = root.findFirstSubTag("chart:properties");
        if (sub != null) {
            PivotTableProperties res = new PivotTableProperties();
            res.fromXml(sub);
            return res;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Deleting every match first leaves only the freshly written content.
        XmlTag[] subTags = root.findSubTags("chart:properties");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        PivotTableProperties arts = (PivotTableProperties) value;
        arts.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:properties");
    }
}
