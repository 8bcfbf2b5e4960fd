/*
 * Delegates every Driver method unchanged to the wrapped driver. DriverManager hands out only
 * drivers whose class the caller's class loader can load. So loadDriver registers this wrapper in
 * place of a driver loaded from the lib-folder loader, and it reads the driver field to match
 * class names.
 */
package com.telsaria.studio.backend.dbdrivers

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class DriverWrapper(val driver: Driver) : Driver {
    override fun connect(url: String?, info: Properties?): Connection? =
        driver.connect(url, info)

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo?> =
        driver.getPropertyInfo(url, info)

    override fun getParentLogger(): Logger =
        driver.parentLogger

    override fun getMinorVersion(): Int =
        driver.minorVersion

    override fun acceptsURL(url: String): Boolean =
        driver.acceptsURL(url)

    override fun getMajorVersion(): Int =
        driver.majorVersion

    override fun jdbcCompliant(): Boolean =
        driver.jdbcCompliant()
}
