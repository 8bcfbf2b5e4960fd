/*
 * Pairs a model attribute with an integer position in a mutable holder; its text form is the
 * attribute's own toString, so lists that show these holders display only the attribute.
 */
package com.telsaria.studio.ui.designer.instancename;

import com.telsaria.studio.common.model.Attribute;

public class IndexedAttribute {
	public static final String TYPE_ENTITY_ATTRIBUTE = "entityAttribute";
	public static final String TYPE_INDEX = "index";

	private Attribute attribute;
	private int position;
	
	public IndexedAttribute(Attribute attribute, int position) {
		this.attribute = attribute;
		this.position = position;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String toString() {
		// Throws NullPointerException if the attribute has been set to null.
		return attribute.toString();
	}
}
