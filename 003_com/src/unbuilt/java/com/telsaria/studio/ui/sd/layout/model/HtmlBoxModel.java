/*
 * HTML box model that reuses the shared ComponentModel parsing and then sets the width to SIZE_100
 * when the width attribute is missing or empty.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = HtmlBox.class, name = "htmlBox")
public class HtmlBoxModel extends ComponentModel {
	@Override
	public void fromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds) {
		super.fromXml(element, modelFactory, componentIds);		
		// emptyToNull makes an absent attribute, which DOM returns as an empty string, count as
		// missing.
		String width = Strings.emptyToNull(element.getAttribute("width"));
		if (width == null)
			GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
	}
}
