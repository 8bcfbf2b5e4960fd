/*
 * Lists table kinds. Each pairs the XML element name of the table with the name of the datasource
 * element it uses, and toString returns the table element name.
 */
package com.telsaria.studio.common.model;

public enum TableType {

    /**
     * For example, GROUP_TABLE gives "groupTable" for the table and "groupDatasource" for its
     * datasource.
     */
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
