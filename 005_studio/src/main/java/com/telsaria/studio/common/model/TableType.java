/*
 * Table kinds, each pairing an XML element name with a datasource name; toString returns the XML
 * name, e.g. "groupTable" for GROUP_TABLE.
 */
package com.telsaria.studio.common.model;

public enum TableType {
    TABLE("table", "collectionDatasource"),
    GROUP_TABLE("groupTable", "groupDatasource"),
    TREE_TABLE("treeTable", "hierarchicalDatasource");

    private String xmlName;
    private String dsName;

    TableType(String xmlName, String dsName) {
        this.xmlName = xmlName;
        this.dsName = dsName;
    }

    public String getXmlName() {
        return xmlName;
    }

    public String getDsName() {
        return dsName;
    }

    @Override
    public String toString() {
        return xmlName;
    }
}
