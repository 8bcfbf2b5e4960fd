/*
 * Lists three table kinds, each with an XML element name and a datasource name. toString gives the
 * XML name, so GROUP_TABLE prints as "groupTable".
 */
package com.telsaria.studio.common.model;

public enum TableKind {

    TABLE("table", "collectionDatasource"),
    GROUP_TABLE("groupTable", "groupDatasource"),
    TREE_TABLE("treeTable", "hierarchicalDatasource");

    private String xmlName;
    private String dsName;

    TableKind(String xmlName, String dsName) {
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
