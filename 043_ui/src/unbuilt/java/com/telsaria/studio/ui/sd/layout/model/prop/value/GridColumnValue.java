/*
 * Models a single column of a grid. From its tag it reads only a numeric flex attribute, stored as
 * a Float property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;

public class GridColumnValue extends ValueModel {

	public static final String COLUMN = "column";
	public static final String FLEX= "flex";
	
	private Logger log = Logger.getInstance(getClass());
    
	public GridColumnValue() {
		xmlName = COLUMN;
	}
	

	@Override
	protected void readChildren(XmlTag tag) {
		//Do nothing
	}

	/**
	 * This override does not call super, so attributes other than flex are not read into the
	 * properties.
	 */
	@Override
	protected void readProperties(XmlTag tag) {
		// For example, flex " 2.5 " is trimmed and stored as 2.5f. A value of "wide" only logs a
		// warning, and no flex property is set.
		String cols = StringUtils.trimToNull(tag.getAttributeValue(FLEX));
		if (cols != null) {
			try {
				Float headerColCount = Float.parseFloat(cols);
				getProperties().put(FLEX, new PropertyValue(headerColCount));
			} catch (NumberFormatException e) {
				log.warn("Invalid column flex attribute", e);
			}
		}		
	}

}
