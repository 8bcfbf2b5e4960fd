/*
 * Pairs a table name with an optional kind, and maps each kind to and from its string id.
 */
package com.telsaria.studio.backend.ed.ddl.metadata

import kotlin.jvm.JvmStatic

class DbTable(val name: String, val type: Type?) {

    enum class Type(val id: String) {
        TABLE("TABLE"),
        VIEW("VIEW"),
        MATERIALIZED_VIEW("MATERIALIZED VIEW");

        companion object {
            /**
             * Linear scan with exact, case-sensitive matching; a null or unknown id returns null.
             */
            @JvmStatic
            fun fromById(id: String?): Type? {
                for (type in values()) {
                    if (type.id == id) {
                        return type
                    }
                }
                return null
            }

            /**
             * Ids come back in enum declaration order.
             */
            @JvmStatic
            fun ids(): Array<String> {
                return values().map { it.id }.toTypedArray()
            }
        }
    }
}
