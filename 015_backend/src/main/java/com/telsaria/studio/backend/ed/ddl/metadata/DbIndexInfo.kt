/*
 * Names an index and its uniqueness; column names are appended after construction.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

import java.util.ArrayList

class DbIndexInfo(val name: String, val isUnique: Boolean) {
    val columnNames: MutableList<String> = ArrayList()
}
