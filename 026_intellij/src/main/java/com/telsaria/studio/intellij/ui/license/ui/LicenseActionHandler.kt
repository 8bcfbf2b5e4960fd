/*
 * Contract for license actions: binding a view, activating a key and requesting a trial.
 */
package com.telsaria.studio.intellij.ui.license.ui

interface LicenseActionHandler {

    fun bindView(view: LicenseView)

    fun activateKey(key: String)

    fun requestTrial()
}
