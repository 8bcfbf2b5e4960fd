/*
 * Maps the excludes tag, which has one fixed child tag per database type, each holding excluded
 * script items.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTag;

import java.util.List;

import one.util.streamex.StreamEx;

public interface ExcludedDbScriptsSettings extends DomElement {
    @SubTag("unknown")
    Database getUnknown();
    @SubTag("postgres")
    Database getPostgres();
    @SubTag("mssql")
    Database getMssql();
    @SubTag("oracle")
    Database getOracle();
    @SubTag("hsql")
    Database getHsql();
    @SubTag("mysql")
    Database getMysql();

    /**
     * Collects the database tags in a fixed order, unknown first and mysql last, and keeps only
     * those present in the file. The result is immutable and is empty when none of the six tags
     * exists.
     */
    default List<Database> getDatabases() {
        return StreamEx.of(getUnknown(), getPostgres(), getMssql(), getOracle(), getHsql(), getMysql())
                .filter(DomElement::exists)
                .toImmutableList();
    }
}
