/*
 * Describes one column's name, SQL type, size, decimal digits and mandatory flag.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

class DbColumn(val name: String, val sqlType: String, val columnSize: Int, val decimalDigits: Int, val isMandatory: Boolean) {
}
