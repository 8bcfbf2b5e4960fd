/*
 * Model for the grid tag, whose children are row models rather than cells. fromXml reads the
 * grid's own properties, then builds one GridRowModel per row tag under rows, numbering them from
 * zero and recording the count as GRID_ROWS. On write, GRID_ROWS is not emitted as a plain
 * property. The rows element, filled with each row's XML, is written only for a new grid or when
 * at least one row's inheritance state is not PARENT.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = GridLayout.class, name = "grid")
public class GridLayoutModel extends ComponentModel {

    private Logger log  = Logger.getInstance(getClass());

    @Override
    public void processPropertiesAndChildren(XmlTag xml) {
        for (ComponentProperty prop : getOrderedPropertyKeys()) {
            // GRID_ROWS is derived from the number of row tags on read, so the rows written below
            // stand for it.
            if (prop == GuiComponentProperties.GRID_ROWS)
                continue;

            propertyToXml(xml, prop);
        }

        // rows are written for new grids, or when any child differs from the parent screen
        boolean createRows = false;
        if (getInheritanceState() == InheritanceState.NEW) {
            createRows = true;
        } else {
            // For example, an inherited grid whose rows are all PARENT writes no rows element,
            // while one changed row causes every row to be written.
            for (ComponentModel childCm : getChildComponents()) {
                if (childCm.getInheritanceState() != InheritanceState.PARENT) {
                    createRows = true;
                    break;
                }
            }
        }

        if (createRows) {
            XmlTag childrenXml = CubaXmlUtil.addSubTag(xml, null, "rows");
            for (ComponentModel childCm : getChildComponents()) {
                childCm.toXml(childrenXml);
            }
        }
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentXml) {
        XmlTag xml = CubaXmlUtil.addSubTag(parentXml, null, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            xml.setAttribute("id", componentId);
        processPropertiesAndChildren(xml);
        addIndexAttribute(xml);
        return xml;
    }

    @Override
    public void fromXml(XmlTag xml, ComponentModelFactory factory, Set<String> gids) {
        // A null tag leaves the model untouched: no id, internal id or properties are set.
        if (xml == null)
            return;

        Object idVal = ComponentProperties.ID.fromXml(xml);
        if (idVal != null) {
            setComponentId((String) idVal);
            // The id also goes into the shared gids set that collects ids across the whole tree
            // being read.
            gids.add((String)idVal);
        }
        // Each read assigns a fresh random internal id.
        setInternalId(UUID.randomUUID());

        // Apart from ID, read above, a property is stored only when isValid accepts it for this
        // model and the tag yields a non-null value.
        for (ComponentProperty prop : ComponentProperties.getProperties()) {
            if (prop == ComponentProperties.ID)
                continue;
            if (isValid(prop)) {
                Object propVal = prop.fromXml(xml);
                if (propVal != null) {
                    properties.put(prop, new PropertyValue(propVal));
                }
            }
        }

        int rowNum = 0;
        // Only the first rows element is read. The cast below assumes the factory creates a
        // GridRowModel for each row tag.
        XmlTag rows = xml.findFirstSubTag("rows");
        if ( rows != null ) {
            XmlTag rowsXml[] = rows.findSubTags("row");
            for (XmlTag rowXml : rowsXml) {
                GridRowModel rowModel = (GridRowModel) factory._createModel(rowXml);
                // The row number must be set before rowModel.fromXml, which stamps it on every
                // cell as GRID_ROW.
                rowModel.setRowNumber(rowNum);
                childComponents.add(rowModel);
                rowModel.setParent(this);
                rowModel.fromXml(rowXml, factory, gids);
                ++rowNum;
            }
            // For example, three row tags give GRID_ROWS 3 and an empty rows element gives 0; with
            // no rows element, GRID_ROWS is not set.
            properties.put(GuiComponentProperties.GRID_ROWS, new PropertyValue(rowNum));
        }
    }
}
