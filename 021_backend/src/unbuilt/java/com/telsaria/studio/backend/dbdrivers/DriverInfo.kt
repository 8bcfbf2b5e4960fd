/*
 * Looks up the proprietary driver entry that matches a database type, jar file name or driver
 * class name. All three lookups search only `ProprietaryDriverInfo` values, so null means no
 * proprietary entry matches. Where several entries match, the first one is returned.
 */
package com.telsaria.studio.backend.dbdrivers

import com.telsaria.studio.backend.model.dbtype.DbType

interface DriverInfo {

    val caption: String

    val dbType: DbType

    val className: String

    companion object {
        @JvmStatic
        fun getByDbType(dbType: DbType): DriverInfo? =
                ProprietaryDriverInfo.values().find { dbType == it.dbType }

        @JvmStatic
        fun getByJarName(jarName: String): ProprietaryDriverInfo? =
                ProprietaryDriverInfo.values().find { jarName == it.jarName }

        @JvmStatic
        fun getByClassName(className: String): DriverInfo? =
                ProprietaryDriverInfo.values().find { className == it.className }
    }
}
