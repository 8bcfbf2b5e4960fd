/*
 * Lists three table kinds, each paired with an XML element name and a datasource element name.
 */
package com.telsaria.studio.backend.screen;

public enum TableType {
	TABLE("table", "collectionDatasource"),
	GROUP_TABLE("groupTable", "groupDatasource"),
	TREE_TABLE("treeTable", "hierarchicalDatasource");

	private String xmlName;

	private String ds;

	TableType(String xmlName, String ds) {
		this.xmlName = xmlName;
		this.ds = ds;
	}

	public String getXmlName() {
		return xmlName;
	}

	public String getDs() {
		return ds;
	}


	/**
	 * Returns the XML name, so string concatenation yields "groupTable" rather than "GROUP_TABLE".
	 */
	@Override
	public String toString() {
		return xmlName;
	}
}
