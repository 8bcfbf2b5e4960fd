/*
 * Model for a form layout that turns its child tags into models. Column children get consecutive
 * column numbers starting at 0. All other children are stacked in column 0 with consecutive row
 * numbers, also starting at 0.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

@ForComponent(classes = Form.class, name = "form")
public class FormModel extends ComponentModel {

    @Override
    protected void createChildrenFromXml(XmlTag xmlTag, ComponentModelFactory factory, Set<String> componentIds, List<String> xmlns) {
        int column = 0;
        int row = 0;
        for (XmlTag child : xmlTag.getSubTags()) {
            if (!xmlns.contains(child.getName())) {
                ComponentModel childComponent = factory._createModel(child);
                childComponents.add(childComponent);
                childComponent.setParent(this);
                // The column number must be set before fromXml, because the column model uses it
                // while placing its own children.
                if (childComponent instanceof FormColumnModel) {
                    ((FormColumnModel) childComponent).setColumnNumber(column++);
                }
                childComponent.fromXml(child, factory, componentIds);


                // The two counters advance independently. Example: the children column, field,
                // column, field give the columns numbers 0 and 1, and put the fields in column 0
                // at rows 0 and 1.
                if (!(childComponent instanceof FormColumnModel)) {
                    childComponent.setProperty(GuiComponentProperties.GRID_COLUMN, 0);
                    childComponent.setProperty(GuiComponentProperties.GRID_ROW, row++);

                    // Spans are read only for non-column children, so colspan or rowspan on a
                    // column tag has no effect here.
                    String rowspan = child.getAttributeValue("rowspan");
                    if (!Strings.isNullOrEmpty(rowspan))
                        childComponent.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(rowspan));
                    String colspan = child.getAttributeValue("colspan");
                    if (!Strings.isNullOrEmpty(colspan))
                        childComponent.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(colspan));
                }
            }
        }
    }
}
