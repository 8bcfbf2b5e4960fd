/*
 * Accepts an empty width, or any text that SizeValue's constructor parses without throwing
 * IllegalArgumentException, instead of the parent's integer-or-px check.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import org.apache.commons.lang.StringUtils;

public class FieldGroupColWidthColumnGenerator extends TableColWidthColumnGenerator {

	@Override
	protected boolean validateValue(String value) {
		if (StringUtils.isEmpty(value)) {
			return true;
		}
		try {
			new SizeValue(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
