/*
 * Describes one foreign-key column link between a referencing table and a referenced table.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

class DbImportedKey(val fkColumnName: String, val pkTableName: String, val pkColumnName: String, val fkName: String, val fkTableName: String, val deleteRule: Int)
