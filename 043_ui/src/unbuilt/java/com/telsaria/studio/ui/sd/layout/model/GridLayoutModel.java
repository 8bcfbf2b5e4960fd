/*
 * Model for a grid layout whose rows live in a nested rows element, each row child becoming a
 * GridRowModel numbered in document order. Reading sets the id, a fresh internal id and every
 * applicable property, then builds the rows and stores their count as the grid rows property.
 * Writing emits every property except that count as attributes. It adds the rows element only when
 * the inheritance rule below calls for it.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = GridLayout.class, name = "grid")
public class GridLayoutModel extends ComponentModel {

    private Logger log = Logger.getInstance(getClass());

    @Override
    public void processPropertiesAndChildren(XmlTag xmlTag) {

        // The row count is never written as an attribute; it is rebuilt from the row elements when
        // the XML is read back.
        getOrderedPropertyKeys().forEach((property) -> {
            if (property != GuiComponentProperties.GRID_ROWS) {
                propertyToXml(xmlTag, property);
            }
        });

        // rows are written for new grids, or when at least one row is not inherited from the parent
        boolean needChildren = false;
        if (getInheritanceState() != InheritanceState.NEW) {
            for (ComponentModel componentModel : getChildComponents()) {
                // The search stops at the first child not in the PARENT state. A grid that is not
                // NEW and has no rows writes no rows element at all.
                if (componentModel.getInheritanceState() != InheritanceState.PARENT) {
                    needChildren = true;
                    break;
                }
            }
        } else {
            needChildren = true;
        }

        if (needChildren) {
            XmlTag rows = CubaXmlUtil.addSubTag(xmlTag, null, "rows");
            for (ComponentModel componentModel : getChildComponents()) {
                // Each row writes itself under the rows element, so the output keeps the order of
                // childComponents.
                componentModel.toXml(rows);
            }
        }
    }

    @Override
    protected @NotNull XmlTag _toXml(XmlTag parentTag) {
        XmlTag xmlTag = CubaXmlUtil.addSubTag(parentTag, null, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            xmlTag.setAttribute("id", componentId);
        processPropertiesAndChildren(xmlTag);
        addIndexAttribute(xmlTag);
        return xmlTag;
    }

    @Override
    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory) {
        // A null tag leaves the model untouched, with no id and no internal id assigned.
        if (xmlTag == null)
            return;

        String id = (String) ComponentProperties.ID.fromXml(xmlTag);
        if (id != null)
            setComponentId(id);
        // A new random internal id is drawn on every read, so reading the same tag twice gives two
        // different internal ids.
        setInternalId(UUID.randomUUID());

        for (ComponentProperty option : ComponentProperties.getProperties()) {
            // The id was handled above. Properties not valid for this model are skipped, and a
            // property is stored only when its fromXml returns non-null.
            if (option == ComponentProperties.ID)
                continue;
            if (!isValid(option))
                continue;
            Object value = option.fromXml(xmlTag);
            if (value != null) {
                properties.put(option, new PropertyValue(value));
            }
        }

        XmlTag rows = xmlTag.findFirstSubTag("rows");
        int row = 0;

        if (rows != null) {
            // Only subtags named row inside the first rows element are read; any other tags are
            // ignored.
            for (XmlTag child : rows.findSubTags("row")) {
                // The cast assumes the factory returns a GridRowModel for a row tag; any other
                // model type throws ClassCastException.
                GridRowModel childComponent = (GridRowModel) factory._createModel(child);
                // The row number is set before fromXml because the row uses it to place its cells.
                // Example: three row tags give rows 0, 1 and 2 and a grid rows value of 3.
                childComponent.setRowNumber(row);
                childComponents.add(childComponent);
                childComponent.setParent(this);
                childComponent.fromXml(child, factory);
                row++;
            }

            // Without a rows element the grid rows property is left unset, rather than set to 0.
            properties.put(GuiComponentProperties.GRID_ROWS, new PropertyValue(row));
        }
    }

}
