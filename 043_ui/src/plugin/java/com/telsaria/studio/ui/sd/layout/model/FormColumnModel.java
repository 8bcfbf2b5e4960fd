/*
 * Model for one column inside a form. It turns each child tag into a model and then gives that
 * model a grid position. The column comes from a number set before reading, and the row comes from
 * the child's order in the column.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

@ForComponent(classes = FormColumn.class, name = "column")
public class FormColumnModel extends ComponentModel {

    /**
     * Set by FormModel before fromXml runs. If it is never set it stays 0, so every child lands in
     * column 0.
     */
    private int columnNumber;

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    @Override
    protected void createChildrenFromXml(XmlTag xmlTag, ComponentModelFactory factory, Set<String> componentIds, List<String> xmlns) {
        int row = 0;
        for (XmlTag child : xmlTag.getSubTags()) {
            // Tags whose names are in xmlns are skipped and do not advance the row counter.
            if (!xmlns.contains(child.getName())) {
                ComponentModel childComponent = factory._createModel(child);
                childComponents.add(childComponent);
                childComponent.setParent(this);
                childComponent.fromXml(child, factory, componentIds);
                // Set after the child's own fromXml, so these are the last values written for the
                // grid keys.
                childComponent.setProperty(GuiComponentProperties.GRID_COLUMN, columnNumber);
                childComponent.setProperty(GuiComponentProperties.GRID_ROW, row++);
                String colspan = child.getAttributeValue("colspan");
                // Integer.valueOf throws NumberFormatException for a non-numeric span, and nothing
                // here catches it.
                if (!Strings.isNullOrEmpty(colspan))
                    childComponent.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(colspan));
                String rowspan = child.getAttributeValue("rowspan");
                if (!Strings.isNullOrEmpty(rowspan))
                    childComponent.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(rowspan));
            }
        }
    }

}
