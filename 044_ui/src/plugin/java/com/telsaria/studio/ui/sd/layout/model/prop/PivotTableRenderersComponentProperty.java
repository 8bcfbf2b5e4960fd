/*
 * Connects the "renderers" property of a PivotTable to its layout XML and to an editor obtained
 * from UiDesignerAdapter for the screen's project. Values pass straight through the component's
 * getRenderers and setRenderers after a cast, so any other component type fails with
 * ClassCastException. The XML side uses the child tag "chart:renderers", which is the tag
 * usedXmlTags reports.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PivotTableRenderersComponentProperty extends ObjectComponentProperty {
    public PivotTableRenderersComponentProperty() {
        super("renderers", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableRenderersEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getRenderers();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setRenderers((PivotTableRenderers) value);
    }

    @Override
    public PivotTableRenderers fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        // With no such child, or with a null root, the result is null; otherwise a fresh
        // PivotTableRenderers reads the first match.
        XmlTag sub = root.findFirstSubTag("chart:renderers");
        if (sub != null) {
            PivotTableRenderers res = new PivotTableRenderers();
            res.fromXml(sub);
            return res;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Every existing renderers child is deleted first, so earlier content under this name is
        // gone before the new value is written.
        XmlTag[] subTags = root.findSubTags("chart:renderers");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        PivotTableRenderers arts = (PivotTableRenderers) value;
        arts.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:renderers");
    }
}
