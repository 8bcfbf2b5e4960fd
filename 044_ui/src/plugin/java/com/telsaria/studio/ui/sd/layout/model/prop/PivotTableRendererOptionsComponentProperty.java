/*
 * Keeps the "rendererOptions" property of a PivotTable in step between the component and its
 * layout XML, and supplies the designer's editor for it from UiDesignerAdapter. The component is
 * cast to PivotTable directly, so it must be one. Reading takes the first "chart:rendererOptions"
 * child into a new PivotTableRendererOptions. Writing removes every such child and lets the value
 * add its own.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PivotTableRendererOptionsComponentProperty extends ObjectComponentProperty {
    public PivotTableRendererOptionsComponentProperty() {
        super("rendererOptions", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableRendererOptionsEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        // Returns whatever the component holds, null included, with no type check beyond the cast.
        return ((PivotTable) component).getRendererOptions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setRendererOptions((PivotTableRendererOptions) value);
    }

    @Override
    public PivotTableRendererOptions fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        // Only the first matching child is read; a missing child yields null rather than an empty
        // options object.
        XmlTag sub = root.findFirstSubTag("chart:rendererOptions");
        if (sub != null) {
            PivotTableRendererOptions res = new PivotTableRendererOptions();
            res.fromXml(sub);
            return res;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Clearing all old children first leaves only what this value writes.
        XmlTag[] subTags = root.findSubTags("chart:rendererOptions");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        PivotTableRendererOptions arts = (PivotTableRendererOptions) value;
        arts.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:rendererOptions");
    }
}
