/*
 * Lets a license view request activation by key or as a trial.
 */
package com.telsaria.studio.intellij.ui.se.ui

interface LicenseActivator {

    fun setView(view: LicenseView)

    fun activate(key: String)

    fun activateTrial()

}
