/*
 * Grid model whose rows sit under a rows wrapper element as GridRowModel children. fromXml reads
 * the id and valid properties the way the base class does, numbers the row elements from 0 and
 * parses each one, then records the row count as GRID_ROWS. _toXml writes every property except
 * GRID_ROWS and emits the rows wrapper only when it is needed.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.List;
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
	protected Element _toXml(Element element, App app) {
		Element componentElement = DomUtil.appendChild(element, getXmlName());

		if (!Strings.isNullOrEmpty(componentId))
			componentElement.setAttribute("id", componentId);
		
		for (ComponentProperty property : properties.keySet()) {
			if (property != GuiComponentProperties.GRID_ROWS)
				property.toXml(componentElement, properties.get(property), this, app);
		}

		// A NEW grid always writes its rows. An inherited grid writes them only if at least one
		// row is not PARENT, and otherwise omits the rows element; PARENT rows are still skipped
		// one by one by their own toXml.
		boolean hasAddedRows = getInheritanceState() == InheritanceState.NEW ? true : false;
		if (!hasAddedRows){
			for (ComponentModel model : getChildComponents()) {
				if (model.getInheritanceState() != InheritanceState.PARENT){
					hasAddedRows = true;
					break;
				}
			}
		}

		if (hasAddedRows){
			Element rowsElement = DomUtil.appendChild(componentElement, "rows");			
			for (ComponentModel model : getChildComponents()) {			
				model.toXml(rowsElement, app);
			}
		}
		
		addIndexAttribute(componentElement, app);
		return componentElement;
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
		int numberOfRows = 0;
		Element rowsElement = DomUtil.getChild(element, "rows");
		if (rowsElement != null){
			// Three row elements get row numbers 0, 1 and 2, and GRID_ROWS becomes 3; without a
			// rows element GRID_ROWS is not set. The cast needs the factory to return a
			// GridRowModel for each row.
			List<Element> rows = DomUtil.getChildren(rowsElement, "row");
			int rowNumber = 0;
			for (Element rowEl : rows){
				GridRowModel rowModel = (GridRowModel)modelFactory.createModel(rowEl.getLocalName());
				// Must come before fromXml, which stamps this number onto every cell of the row.
				rowModel.setRowNumber(rowNumber);
				childComponents.add(rowModel);
				rowModel.setParent(this);
				rowModel.fromXml(rowEl, modelFactory, componentIds);
				rowNumber++;
			}
			numberOfRows = rowNumber;
			properties.put(GuiComponentProperties.GRID_ROWS, new PropertyValue(numberOfRows));
		}
	}
}
