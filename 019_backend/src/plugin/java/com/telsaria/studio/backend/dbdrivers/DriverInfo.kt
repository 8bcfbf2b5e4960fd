/*
 * Describes a JDBC driver by caption, database type and driver class name. The companion's static
 * lookups scan ProprietaryDriverInfo.values() in declaration order and return the first match, or
 * null.
 */
package com.telsaria.studio.backend.dbdrivers

import com.telsaria.studio.backend.model.dbtype.DbType

interface DriverInfo {
    val caption: String

    val dbType: DbType

    val className: String

    companion object {
        @JvmStatic
        fun getByDbType(dbType: DbType): DriverInfo? {
            // If two entries ever shared a DbType, the one declared earlier would win.
            for (`val` in ProprietaryDriverInfo.values()) {
                if (dbType == `val`.dbType) {
                    return `val`
                }
            }
            return null
        }

        @JvmStatic
        fun getByJarName(jarName: String): ProprietaryDriverInfo? {
            for (`val` in ProprietaryDriverInfo.values()) {
                if (jarName == `val`.jarName) {
                    return `val`
                }
            }
            return null
        }

        @JvmStatic
        fun getByClassName(className: String): DriverInfo? {
            for (`val` in ProprietaryDriverInfo.values()) {
                if (className == `val`.className) {
                    return `val`
                }
            }
            return null
        }
    }
}
