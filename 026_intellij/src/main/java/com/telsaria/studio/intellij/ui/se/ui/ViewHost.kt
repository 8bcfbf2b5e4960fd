/*
 * Holds the current license view, which may be null, and a close operation.
 */
package com.telsaria.studio.intellij.ui.se.ui

interface ViewHost {
    var view: LicenseView?

    fun close()
}
