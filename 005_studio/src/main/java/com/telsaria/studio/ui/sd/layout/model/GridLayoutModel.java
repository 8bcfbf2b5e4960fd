/*
 * Converts a grid layout component to and from XML. Writing emits the element, its id and every
 * stored property except the row count, then a "rows" wrapper that holds each child row's XML. The
 * wrapper is left out when the grid is inherited and all of its children are inherited from the
 * parent as well. Reading sets the id, collects the properties that are valid for every component
 * class, builds one GridRowModel per "row" element numbered from zero, and stores how many rows it
 * built as the grid-rows property.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.Set;
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@ForComponent(classes = GridLayout.class, name = "grid")
public class GridLayoutModel extends ComponentModel {

    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    protected Element _toXml(Element parentEl, App app) {
        Element element = DomUtil.appendChild(parentEl, getXmlName());
        // The id attribute is written only when the id is neither null nor empty.
        if (!Strings.isNullOrEmpty(componentId))
            element.setAttribute("id", componentId);
        for (ComponentProperty property : properties.keySet()) {
            // The row count is never written as an attribute, because fromXml recomputes it from
            // the number of "row" elements.
            if (property == GuiComponentProperties.GRID_ROWS)
                continue;
            property.toXml(element, properties.get(property), this, app);
        }
        boolean writeChildren = false;
        // The labeled block lets the scan stop at the first child not taken from the parent. For
        // example, an inherited grid with three children that are all PARENT leaves writeChildren
        // false, so no "rows" element is written; one child in any other state sets it to true.
        outer:
        { // an inherited grid writes its rows only if some child does not come from the parent
            if (getInheritanceState() != InheritanceState.NEW) {
                for (ComponentModel childModel : getChildComponents()) {
                    if (childModel.getInheritanceState() != InheritanceState.PARENT) {
                        writeChildren = true;
                        break outer;
                    }
                }
            } else {
                // A new grid always writes the wrapper, even with no children, which gives an
                // empty "rows" element.
                writeChildren = true;
            }
        }

        if (writeChildren) {
            Element rowsEl = DomUtil.appendChild(element, "rows");
            for (ComponentModel childModel : getChildComponents()) {
                childModel.toXml(rowsEl, app);
            }
        }
        addIndexAttribute(element, app);
        return element;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        // A null element leaves the model unchanged.
        if (element == null) return;
        // componentIds is shared across the whole parse; adding an id that is already there leaves
        // the set as it was.
        String id = (String) ComponentProperties.ID.fromXml(element);
        if (id != null) {
            setComponentId(id);
            componentIds.add(id);
        }
        // Every parse assigns a fresh random internal id, so reading the same XML twice gives
        // different internal ids.
        setInternalId(UUID.randomUUID());
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (property == ComponentProperties.ID)
                continue;
            boolean valid = true;
            // A property is read only if it is valid for every class in componentClasses; with no
            // classes, valid stays true and every property is read.
            for (Class componentClass : componentClasses) {
                if (!property.isValid(componentClass)) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                Object value = property.fromXml(element);
                // Null results are skipped, so attributes that are absent leave no entry in the
                // map.
                if (value != null)
                    properties.put(property, new PropertyValue(value));
            }
        }
        Element rowsEl = DomUtil.getChild(element, "rows");
        int row = 0;
        if (rowsEl != null) {
            for (Element rowEl: DomUtil.getChildren(rowsEl, "row")) {
                // The cast throws ClassCastException if the factory returns anything other than a
                // GridRowModel for "row".
                GridRowModel child = (GridRowModel) factory.createModel(rowEl.getLocalName());
                // The row number must be set before child.fromXml, because GridRowModel.fromXml
                // stamps it on each of its cells as GRID_ROW.
                child.setRowNumber(row);
                childComponents.add(child);
                child.setParent(this);
                child.fromXml(rowEl, factory, componentIds);
                row++;
            }
            // With three "row" elements this stores 3. An empty "rows" element stores 0, while a
            // missing one leaves GRID_ROWS unset.
            properties.put(GuiComponentProperties.GRID_ROWS, new PropertyValue(row));
        }
    }
}
