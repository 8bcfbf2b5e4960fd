/*
 * Forwards every JDBC `Driver` call to a driver instance it wraps. `DriverManager` only hands out
 * drivers whose class the caller's loader can see. A driver loaded by a child class loader becomes
 * usable once it is registered inside this wrapper.
 */
package com.telsaria.studio.backend.dbdrivers

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class DriverWrapper(private val driver: Driver) : Driver {

    override fun acceptsURL(url: String) = driver.acceptsURL(url)

    /**
     * By the JDBC contract, the wrapped driver returns null for URLs it does not handle.
     */
    override fun connect(url: String?, properties: Properties?): Connection? = driver.connect(url, properties)

    override fun getMajorVersion() = driver.majorVersion

    override fun getMinorVersion() = driver.minorVersion

    override fun getParentLogger(): Logger = driver.parentLogger

    override fun getPropertyInfo(url: String?, properties: Properties?): Array<DriverPropertyInfo> =
            driver.getPropertyInfo(url, properties)

    override fun jdbcCompliant() = driver.jdbcCompliant()
}
