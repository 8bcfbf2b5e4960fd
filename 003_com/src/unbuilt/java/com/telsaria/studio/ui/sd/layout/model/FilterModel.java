/*
 * Filter model whose configuration is kept as one string property rather than as child models. The
 * shared fromXml calls the overridden createChildrenFromXml, which stores FILTER_PROPERTIES_XML; a
 * missing or empty width then defaults to SIZE_100. Writing emits the element, id, the other
 * properties and the index, but no children.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

@ForComponent(classes = Filter.class, name = "filter")
public class FilterModel extends ComponentModel {
	/**
	 * No child models are built here; only the FILTER_PROPERTIES_XML value, if present, is stored.
	 */
	@Override
	protected void createChildrenFromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds,
			List<String> childrenTags) {
		ComponentProperty property = GuiComponentProperties.FILTER_PROPERTIES_XML;
		String filterConfig = (String) property.fromXml(element);
		if (filterConfig != null)
			properties.put(property, new PropertyValue(filterConfig));
	}

	/**
	 * Appends without any namespace handling and skips FILTER_PROPERTIES_XML, so this method does
	 * not write the filter configuration back.
	 */
	@Override
	protected Element _toXml(Element element, App app) {
		Element componentElement = DomUtil.appendChild(element, getXmlName());

		if (!Strings.isNullOrEmpty(componentId))
			componentElement.setAttribute("id", componentId);
		
		for (ComponentProperty property : properties.keySet()) {			
			if (property != GuiComponentProperties.FILTER_PROPERTIES_XML)
				property.toXml(componentElement, properties.get(property), this, app);
		}
		addIndexAttribute(componentElement, app);
		return componentElement;
	}
	
	@Override
	public void fromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds) {
		super.fromXml(element, modelFactory, componentIds);
		String widthStr = element.getAttribute("width");
		if (Strings.isNullOrEmpty(widthStr))
			GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
	}	
}
