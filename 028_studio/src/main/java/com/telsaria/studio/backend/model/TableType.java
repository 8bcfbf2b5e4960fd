/*
 * Enumerates table component kinds, each pairing an XML element name with a datasource kind name
 * and a minimum version string. toString shows the capitalized XML name, so "groupTable" becomes
 * "GroupTable".
 */
package com.telsaria.studio.backend.model;

import org.apache.commons.lang3.StringUtils;

public enum TableType {
    TABLE("table", "collectionDatasource"),
    GROUP_TABLE("groupTable", "groupDatasource"),
    TREE_TABLE("treeTable", "hierarchicalDatasource"),
    DATA_GRID("dataGrid", "collectionDatasource", "6.9.999"),
    TREE_DATA_GRID("treeDataGrid", "hierarchicalDatasource", "6.999");

    private String xmlName;
    private String dsName;
    private String minVersion;

    TableType(String xmlName, String dsName) {
        // Types built without an explicit minimum get "0" as their minimum version.
        this(xmlName, dsName, "0");
    }

    TableType(String xmlName, String dsName, String minVersion) {
        this.xmlName = xmlName;
        this.dsName = dsName;
        this.minVersion = minVersion;
    }

    public String getXmlName() {
        return xmlName;
    }

    public String getDsName() {
        return dsName;
    }

    public String getMinVersion() {
        return minVersion;
    }

    @Override
    public String toString() {
        return StringUtils.capitalize(xmlName);
    }

    public boolean isHierarchical() {
        // Both tree variants are the ones paired with the hierarchical datasource name.
        return this == TREE_TABLE || this == TREE_DATA_GRID;
    }
}
