/*
 * Model for the htmlBox tag that reads normally and then gives the box a 100% width when no width
 * is set.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

@ForComponent(classes = HtmlBox.class, name = "htmlBox")
public class HtmlBoxModel extends ComponentModel {

	@Override
	public void fromXml(XmlTag xml, ComponentModelFactory factory, Set<String> gids) {
		super.fromXml(xml, factory, gids);
        // emptyToNull turns "" into null, so width="" counts as missing and becomes 100%.
        if (Strings.emptyToNull(xml.getAttributeValue("width")) == null)
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
	}
}
