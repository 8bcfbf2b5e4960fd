/*
 * Model of one grid row whose child elements are its cells. It reads the id and valid properties
 * the way the base class does, then builds a model for each child element and stamps its position:
 * GRID_ROW from the row number set beforehand by GridLayoutModel, GRID_COLUMN from the element's
 * order, plus optional colspan and rowspan.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@ForComponent(classes = GridRow.class, name = "row")
public class GridRowModel extends ComponentModel {
	private Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Zero-based; stays 0 unless the parent grid sets it before fromXml.
	 */
	private int rowNumber;
	
	public int getRowNumber() {
		return rowNumber;
	}
	
	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}
	
	@Override
	public void fromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds) {
		if (element == null)	
			return;

		String componentId = (String) ComponentProperties.ID.fromXml(element);
		if (componentId != null){
			setComponentId(componentId);			
			componentIds.add(componentId);
		}
		setInternalId(UUID.randomUUID());		

		for (ComponentProperty property : ComponentProperties.getProperties()){
			if (property == ComponentProperties.ID)
				continue;
			boolean validProperty = true;
			for (Class componentClass : componentClasses) {
				if (!property.isValid(componentClass)){
					validProperty = false;
					break;
				}
			}
			if (validProperty){
				Object value = property.fromXml(element);
				if (value != null)
					properties.put(property, new PropertyValue(value));
			}
		}
		// Columns count child elements in order and ignore spans: cells a, b and c get columns 0,
		// 1 and 2 even if a has colspan 2. The grid values are set after the child's own fromXml
		// so they override what it parsed; because they go through setProperty, a LAYOUT value
		// equal to its default is removed instead.
		int columnNumber = 0;
		List<Element> elements = DomUtil.getChildren(element);
		for (Element el : elements){
			ComponentModel childComponent = modelFactory.createModel(el.getLocalName());
			childComponents.add(childComponent);
			childComponent.setParent(this);
			childComponent.fromXml(el, modelFactory, componentIds);
			childComponent.setProperty(GuiComponentProperties.GRID_ROW, this.rowNumber);		
			childComponent.setProperty(GuiComponentProperties.GRID_COLUMN, columnNumber);
			String colspan = el.getAttribute("colspan");
			// A non-numeric colspan or rowspan makes Integer.valueOf throw NumberFormatException.
			if (!Strings.isNullOrEmpty(colspan))
				childComponent.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(colspan));
			String rowspan = el.getAttribute("rowspan");
			if (!Strings.isNullOrEmpty(rowspan))
				childComponent.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(rowspan));
			columnNumber++;
		}
	}	
}
