/*
 * Links one foreign key column of a table to the primary key table and column it refers to.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

class DbImportedKey(val fkColumnName: String, val pkTableName: String, val pkColumnName: String,
                    val fkName: String, val fkTableName: String, val deleteRule: Int)
