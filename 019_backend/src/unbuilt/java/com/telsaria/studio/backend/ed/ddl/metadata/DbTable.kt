/*
 * Names a table and its kind, matched by its string id.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

class DbTable(val name: String, val type: Type?) {
    enum class Type(val id: String) {
        TABLE("TABLE"), VIEW("VIEW"), MATERIALIZED_VIEW("MATERIALIZED VIEW");

        companion object {
            @JvmStatic
            fun fromById(id: String?) = values().find { it.id == id }

            @JvmStatic
            fun ids(): Array<String> = values().map { it.id }.toTypedArray()
        }
    }
}
