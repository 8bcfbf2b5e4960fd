/*
 * Names a primary key and the set of column names it covers.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

class DbPrimaryKey(val name: String, val columns: Set<String>) {
}
