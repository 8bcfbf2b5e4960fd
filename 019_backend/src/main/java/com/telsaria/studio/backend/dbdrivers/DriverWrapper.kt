/*
 * Implements java.sql.Driver by handing each of its seven methods straight to the wrapped driver,
 * with arguments and results unchanged. The wrapped reference is its only state.
 */
package com.telsaria.studio.backend.dbdrivers

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class DriverWrapper : Driver {
    /**
     * Set once in the constructor and read by every override, so a wrapper always speaks for the
     * same underlying driver.
     */
    val driver: Driver

    constructor(driver: Driver) {
        this.driver = driver
    }

    override fun acceptsURL(url: String): Boolean {
        return driver.acceptsURL(url)
    }

    /**
     * The result is whatever the inner driver returns, including null when it does not accept the
     * URL.
     */
    override fun connect(url: String?, properties: Properties?): Connection? {
        return driver.connect(url, properties)
    }

    override fun getMajorVersion(): Int {
        return driver.getMajorVersion()
    }

    override fun getMinorVersion(): Int {
        return driver.getMinorVersion()
    }

    override fun getPropertyInfo(url: String?, properties: Properties?): Array<DriverPropertyInfo> {
        return driver.getPropertyInfo(url, properties)
    }

    override fun jdbcCompliant(): Boolean {
        return driver.jdbcCompliant()
    }

    override fun getParentLogger(): Logger {
        return driver.getParentLogger()
    }
}
